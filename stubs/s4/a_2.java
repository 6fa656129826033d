// Stand-in for play-services-basement's AbstractSafeParcelable under its R8 name in the project's copy: hands on to it.
package s4;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class a_2 extends AbstractSafeParcelable {
}
