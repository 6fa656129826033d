// Stand-in for a Mobile Ads SDK flag key, renamed by R8 in the project's copy (not served): the flag's default value.
package com.google.android.gms.internal.ads;

public final class oy {
    public final Object defaultValue;

    public oy(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
