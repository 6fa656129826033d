/*
 * Caller side of ILiteSdkInfo. Each getter sends a request through R and reads the answer from the
 * returned reply parcel, using code 1 for the SDK version and code 2 for the adapter creator.
 */
package ads.binder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzcv;
import com.google.android.gms.internal.ads.i90;
import com.google.android.gms.internal.ads.qr;
import com.google.android.gms.internal.ads.sr;
import com.google.android.gms.internal.ads.zzbuq;

public final class LiteSdkInfoProxy extends qr implements zzcv {
   public LiteSdkInfoProxy(IBinder remote) {
      super(remote, "com.google.android.gms.ads.internal.client.ILiteSdkInfo");
   }

   @Override
   public final zzbuq getAdapterCreator() throws RemoteException {
      Parcel reply = this.R(2, this.w());
      zzbuq adapterCreator = i90.v6(reply.readStrongBinder());
      // The reply is recycled only after its binder has been read, because recycling first would
      // discard the data.
      reply.recycle();
      return adapterCreator;
   }

   @Override
   public final LiteSdkVersionParcel getLiteSdkVersion() throws RemoteException {
      Parcel reply = this.R(1, this.w());
      LiteSdkVersionParcel version = (LiteSdkVersionParcel) sr.b(reply, LiteSdkVersionParcel.CREATOR);
      reply.recycle();
      return version;
   }
}
