// Stand-in for play-services-basement's Objects under its R8 names in the project's copy: hands on to it.
package com.google.android.gms.common.internal;

public final class l_2 {
    private l_2() {
    }

    public static boolean a(Object first, Object second) {
        return Objects.equal(first, second);
    }

    public static int b(Object... values) {
        return Objects.hashCode(values);
    }

    public static ToString c(Object value) {
        return new ToString(Objects.toStringHelper(value));
    }

    public static final class ToString {
        private final Objects.ToStringHelper helper;

        ToString(Objects.ToStringHelper helper) {
            this.helper = helper;
        }

        public ToString a(String name, Object value) {
            this.helper.add(name, value);
            return this;
        }

        @Override
        public String toString() {
            return this.helper.toString();
        }
    }
}
