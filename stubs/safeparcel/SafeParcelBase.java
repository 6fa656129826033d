// Stand-in for play-services-basement's AbstractSafeParcelable under the project's renamed package: hands on to it.
package safeparcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class SafeParcelBase extends AbstractSafeParcelable {
}
