/*
 * Caller side of the IAdListener binder interface. Each callback gets a parcel from w, adds any
 * arguments and hands it to t0 with a fixed transaction code. These codes must match the ones
 * AdListenerStub switches on: G uses 8, zzi uses 9, and zzj uses 7.
 */
package ads.binder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzbh;
import com.google.android.gms.internal.ads.qr;
import com.google.android.gms.internal.ads.sr;

public final class AdListenerProxy extends qr implements zzbh {
   public AdListenerProxy(IBinder remote) {
      super(remote, "com.google.android.gms.ads.internal.client.IAdListener");
   }

   @Override
   public final void G(AdErrorParcel error) throws RemoteException {
      Parcel data = this.w();
      // The error goes into the data before the code 8 call. The stub side reads it back through
      // AdErrorParcel.CREATOR.
      sr.c(data, error);
      this.t0(8, data);
   }

   @Override
   public final void zzb() throws RemoteException {
      this.t0(1, this.w());
   }

   @Override
   public final void zzc(int errorCode) throws RemoteException {
      Parcel data = this.w();
      // The error code is sent as a plain int to match the readInt in the stub's case 2.
      data.writeInt(errorCode);
      this.t0(2, data);
   }

   @Override
   public final void zze() throws RemoteException {
      this.t0(3, this.w());
   }

   @Override
   public final void zzf() throws RemoteException {
      this.t0(4, this.w());
   }

   @Override
   public final void zzg() throws RemoteException {
      this.t0(5, this.w());
   }

   @Override
   public final void zzh() throws RemoteException {
      this.t0(6, this.w());
   }

   @Override
   public final void zzi() throws RemoteException {
      this.t0(9, this.w());
   }

   @Override
   public final void zzj() throws RemoteException {
      this.t0(7, this.w());
   }
}
