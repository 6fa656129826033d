// Stand-in for the Mobile Ads SDK's IResponseInfo binder interface, renamed by R8 in the project's copy (not served).
package com.google.android.gms.ads.internal.client;

import android.os.IInterface;

public interface zzdx extends IInterface {
}
