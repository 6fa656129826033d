/*
 * Shared stateless converter from a raw IBinder to an IOutOfContextTesterCreator object. Null
 * stays null, a same-process OutOfContextTesterCreatorProxy is returned as is, and any other
 * binder is wrapped in a new proxy.
 */
package ads.binder;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.ads.internal.util.client.zzq;

public final class OutOfContextTesterConverter implements zzq {
   public static final OutOfContextTesterConverter INSTANCE = new OutOfContextTesterConverter();

   @Override
   public final Object zza(Object input) {
      IBinder binder = (IBinder) input;
      if (binder == null) {
         return null;
      } else {
         // The lookup only finds a local object registered under this exact descriptor string.
         IInterface temp = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IOutOfContextTesterCreator");
         OutOfContextTesterCreatorProxy creator;
         if (temp instanceof OutOfContextTesterCreatorProxy) {
            creator = (OutOfContextTesterCreatorProxy) temp;
         } else {
            creator = new OutOfContextTesterCreatorProxy(binder);
         }

         return creator;
      }
   }
}
