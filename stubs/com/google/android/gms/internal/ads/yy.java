// Stand-in for the Mobile Ads SDK's flags, renamed by R8 in the project's copy (not served): no flag service is
// reached, so each flag reads as its default.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class yy {
    /** Whether the ad overlay creator is loaded from the Play services module. */
    public static final oy cc = new oy(Boolean.TRUE);

    public static void a(Context context) {
    }

    public Object d(oy flag) {
        return flag.defaultValue;
    }
}
