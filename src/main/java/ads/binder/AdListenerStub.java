/*
 * Receiving side of IAdListener: u6 switches on the transaction code, reads any arguments from
 * data and calls the matching subclass callback. It then writes a no-exception reply.
 */
package ads.binder;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzbh;
import com.google.android.gms.internal.ads.rr;
import com.google.android.gms.internal.ads.sr;

public abstract class AdListenerStub extends rr implements zzbh {
   public AdListenerStub() {
      super("com.google.android.gms.ads.internal.client.IAdListener");
   }

   @Override
   public final boolean u6(int code, Parcel data, Parcel replyParcel, int flags) throws RemoteException {
      switch(code) {
      case 1:
         this.zzb();
         break;
      case 2:
         int errorCode = data.readInt();
         sr.h(data);
         this.zzc(errorCode);
         break;
      case 3:
         // Acknowledged without invoking a callback.
         break;
      case 4:
         this.zzf();
         break;
      case 5:
         this.zzg();
         break;
      case 6:
         this.zzh();
         break;
      case 7:
         this.zzj();
         break;
      // The read must follow the same layout that AdListenerProxy.G writes, with the parcel
      // rebuilt through AdErrorParcel.CREATOR.
      case 8:
         AdErrorParcel error = (AdErrorParcel) sr.b(data, AdErrorParcel.CREATOR);
         sr.h(data);
         this.G(error);
         break;
      case 9:
         this.zzi();
         break;
      // Unknown codes return false and write no reply. Every handled code falls through to the
      // reply below.
      default:
         return false;
      }

      replyParcel.writeNoException();
      return true;
   }
}
