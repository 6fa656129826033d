// Stand-in for the Mobile Ads SDK's MuteThisAdReason (not served): a reason a user can give for muting an ad.
package com.google.android.gms.ads;

public interface MuteThisAdReason {
}
