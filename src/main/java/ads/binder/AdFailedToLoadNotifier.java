/*
 * Runnable that tells the request's current ad listener, if there is one, that loading failed with
 * error code 1. A remote failure is logged and not rethrown.
 */
package ads.binder;

import android.os.RemoteException;

import java.util.Objects;

public final class AdFailedToLoadNotifier implements Runnable {
   public final AdLoadRequest loader;

   public AdFailedToLoadNotifier(AdLoadRequest loader) {
      // Fails at construction with NullPointerException on a null request, rather than later
      // inside run.
      Objects.requireNonNull(loader);
      this.loader = loader;
   }

   @Override
   public final void run() {
      AdListenerHolder holder = this.loader.listenerHolder;
      if (holder.getAdListener() != null) {
         try {
            holder.getAdListener().zzc(1);
         } catch (RemoteException exception) {
            com.google.android.gms.ads.internal.util.client.n_2.g("Could not notify onAdFailedToLoad event.", exception);
         }
      }
   }
}
