// Stand-in for play-services-basement's ApiException under its R8 name in the project's copy: hands on to it.
package com.google.android.gms.common.api;

public class a_2 extends ApiException {
    public a_2(Status status) {
        super(status);
    }
}
