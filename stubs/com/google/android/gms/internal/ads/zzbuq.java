// Stand-in for a Mobile Ads SDK binder interface, renamed by R8 in the project's copy (not served): the project only
// passes it on.
package com.google.android.gms.internal.ads;

import android.os.IInterface;

public interface zzbuq extends IInterface {
}
