// Stand-in for the Mobile Ads SDK's MediaContent, under the member names of the project's R8-renamed copy (not served).
package com.google.android.gms.ads;

import com.google.android.gms.internal.ads.zzbmj;

public interface MediaContent {
    boolean a();

    boolean zza();

    zzbmj zzb();
}
