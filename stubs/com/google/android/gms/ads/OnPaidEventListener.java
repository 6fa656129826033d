// Stand-in for the Mobile Ads SDK's OnPaidEventListener (not served).
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
