// Stand-in for play-services-basement's ConnectionResult under its R8 name in the project's copy: hands on to it.
package q4;

import com.google.android.gms.common.ConnectionResult;

public final class b_2 {
    private final ConnectionResult result;

    public b_2(int statusCode) {
        this.result = new ConnectionResult(statusCode);
    }

    /** Whether the connection succeeded. */
    public final boolean B() {
        return this.result.isSuccess();
    }

    @Override
    public String toString() {
        return this.result.toString();
    }
}
