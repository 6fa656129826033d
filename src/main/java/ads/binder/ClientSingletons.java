package ads.binder;

import com.google.android.gms.internal.ads.yy;

/**
 * Process-wide objects of the client API.
 */
public final class ClientSingletons {
    private static final yy FLAGS = new yy();

    private ClientSingletons() {
    }

    public static yy flags() {
        return FLAGS;
    }
}
