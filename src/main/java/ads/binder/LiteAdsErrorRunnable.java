package ads.binder;

import android.os.RemoteException;

import com.google.android.gms.ads.internal.util.client.n_2;
import com.google.android.gms.internal.ads.zzccd;

/**
 * Answers a lightweight ads request with the missing Play services error. A null reply is skipped.
 */
public final class LiteAdsErrorRunnable implements Runnable {
    public final zzccd reply;

    public LiteAdsErrorRunnable(zzccd reply) {
        this.reply = reply;
    }

    @Override
    public final void run() {
        if (this.reply != null) {
            try {
                this.reply.zzb("Google Play services is missing or out of date.");
            } catch (RemoteException exception) {
                n_2.d("", exception);
            }
        }
    }
}
