// Stand-in for the Mobile Ads SDK's AdValue (not served): the value of a paid ad event.
package com.google.android.gms.ads;

public final class AdValue {
    public final int precisionType;
    public final String currencyCode;
    public final long valueMicros;

    private AdValue(int precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    public static AdValue d(int precisionType, String currencyCode, long valueMicros) {
        return new AdValue(precisionType, currencyCode, valueMicros);
    }
}
