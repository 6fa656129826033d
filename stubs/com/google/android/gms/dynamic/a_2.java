// Stand-in for play-services-basement's ObjectWrapper under its R8 name in the project's copy: hands on to the served
// ObjectWrapper.
package com.google.android.gms.dynamic;

public final class a_2 {
    private a_2() {
    }

    public static IObjectWrapper E0(Object value) {
        return ObjectWrapper.wrap(value);
    }
}
