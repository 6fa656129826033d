// Stand-in for a Mobile Ads SDK binder interface, renamed by R8 in the project's copy (not served): the project only
// passes it on.
package com.google.android.gms.ads.internal.client;

import android.os.IInterface;

public interface zzdq extends IInterface {
}
