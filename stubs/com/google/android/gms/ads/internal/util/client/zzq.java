// Stand-in for the Mobile Ads SDK's binder converter, renamed by R8 in the project's copy (not served).
package com.google.android.gms.ads.internal.util.client;

public interface zzq {
    Object zza(Object binder);
}
