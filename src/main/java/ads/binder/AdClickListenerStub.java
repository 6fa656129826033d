/*
 * Receiving side of the IAdClickListener binder interface. Incoming transactions are routed to the
 * subclass's zzb callback.
 */
package ads.binder;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzbe;
import com.google.android.gms.internal.ads.rr;

public abstract class AdClickListenerStub extends rr implements zzbe {
   public AdClickListenerStub() {
      super("com.google.android.gms.ads.internal.client.IAdClickListener");
   }

   @Override
   public final boolean u6(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Transaction code 1 is the only one handled. Any other code returns false without writing a
      // reply.
      if (code == 1) {
         zzb();
         reply.writeNoException();
         return true;
      }
      return false;
   }
}
