// Stand-in for the Mobile Ads SDK's remote-module loader, renamed by R8 in the project's copy (not served): it makes
// the named class from the context's class loader and converts it; with no such module the load fails with p_2.
package com.google.android.gms.ads.internal.util.client;

import android.content.Context;

public final class q_2 {
    private q_2() {
    }

    public static Object a(Context context, String className, zzq converter) throws p_2 {
        try {
            return converter.zza(context.getClassLoader().loadClass(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new p_2(e);
        }
    }
}
