// Stand-in for play-services-basement's Preconditions under its R8 names in the project's copy: hands on to it.
package com.google.android.gms.common.internal;

public final class m_2 {
    private m_2() {
    }

    public static <T> T n(T reference, Object message) {
        return Preconditions.checkNotNull(reference, message);
    }

    public static void q(boolean expression, Object message) {
        Preconditions.checkState(expression, message);
    }
}
