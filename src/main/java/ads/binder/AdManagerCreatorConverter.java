/*
 * Shared stateless converter that turns a raw IBinder into an IAdManagerCreator object. It reuses
 * a same-process implementation when one exists and wraps other binders in a new proxy.
 */
package ads.binder;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.ads.internal.util.client.zzq;

public final class AdManagerCreatorConverter implements zzq {
   public static final AdManagerCreatorConverter INSTANCE = new AdManagerCreatorConverter();

   @Override
   public final Object zza(Object input) {
      IBinder binder = (IBinder) input;
      // A null binder maps to null rather than to a proxy.
      if (binder == null) {
         return null;
      } else {
         IInterface temp = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IAdManagerCreator");
         AdManagerCreatorProxy creator;
         // A local object is reused only if it is an AdManagerCreatorProxy. Any other local type
         // is wrapped anyway.
         if (temp instanceof AdManagerCreatorProxy) {
            creator = (AdManagerCreatorProxy) temp;
         } else {
            creator = new AdManagerCreatorProxy(binder);
         }

         return creator;
      }
   }
}
