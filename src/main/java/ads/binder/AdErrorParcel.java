/*
 * Carries an ad error across a binder boundary as a safe-parcelable: an integer code, a domain, a
 * message, an optional nested cause of the same type and an optional binder. The two conversion
 * methods turn it into public error objects and keep only one level of cause. toResponseInfo also
 * resolves the binder to an IResponseInfo interface, either local or proxied, and wraps it for the
 * result.
 */
package ads.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.internal.client.zzdx;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import adsapi.AdErrorInfo;
import adsapi.LoadErrorInfo;
import adsapi.ResponseInfoWrapper;

@SafeParcelable.Class(creator = "AdErrorParcelCreator")
public final class AdErrorParcel extends AbstractSafeParcelable {
   public static final Parcelable.Creator<AdErrorParcel> CREATOR = new AdErrorParcelCreator();

   /**
    * Field ids are the wire ids that writeToParcel uses and that the constructor's Param ids
    * repeat, so changing one means changing all of them.
    */
   @SafeParcelable.Field(id = 2)
   public final String domain;
   @SafeParcelable.Field(id = 1)
   public final int errorCode;
   @Nullable
   @SafeParcelable.Field(id = 4)
   public AdErrorParcel cause;
   @Nullable
   @SafeParcelable.Field(id = 5)
   public IBinder binder;
   @SafeParcelable.Field(id = 3)
   public final String message;

   @SafeParcelable.Constructor
   public AdErrorParcel(@SafeParcelable.Param(id = 1) int code, @SafeParcelable.Param(id = 2) String domain, @SafeParcelable.Param(id = 3) String message, @SafeParcelable.Param(id = 4) @Nullable AdErrorParcel cause, @SafeParcelable.Param(id = 5) @Nullable IBinder binder) {
      this.errorCode = code;
      this.domain = domain;
      this.message = message;
      this.cause = cause;
      this.binder = binder;
   }

   public final AdErrorInfo toAdError() {
      AdErrorInfo adError;
      // Only the direct cause is converted, using the three-argument constructor, so the cause's
      // own cause and binder are dropped.
      if (this.cause == null) {
         adError = null;
      } else {
         adError = new AdErrorInfo(this.cause.errorCode, this.cause.domain, this.cause.message);
      }

      return new AdErrorInfo(this.errorCode, this.domain, this.message, adError);
   }

   public final LoadErrorInfo toResponseInfo() {
      AdErrorInfo adError;
      if (this.cause == null) {
         adError = null;
      } else {
         adError = new AdErrorInfo(this.cause.errorCode, this.cause.domain, this.cause.message);
      }

      IBinder binder = this.binder;

      zzdx responseInfoProxy;
      if (binder == null) {
         responseInfoProxy = null;
      } else {
         // queryLocalInterface returns the object itself when the binder lives in this process.
         // Otherwise a new ResponseInfoProxy forwards calls across the process boundary.
         IInterface temp = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IResponseInfo");
         if (temp instanceof zzdx) {
            responseInfoProxy = (zzdx) temp;
         } else {
            responseInfoProxy = new ResponseInfoProxy(binder);
         }
      }

      // A null binder gives a null proxy, and that null is still passed to
      // ResponseInfoWrapper.fromProxy.
      return new LoadErrorInfo(this.errorCode, this.domain, this.message, adError, ResponseInfoWrapper.fromProxy(responseInfoProxy));
   }

   @Override
   public final void writeToParcel(Parcel out, int flags) {
      // The position from beginObjectHeader must go back to finishObjectHeader, or the written object
      // is left open.
      int headerPosition = SafeParcelWriter.beginObjectHeader(out);
      SafeParcelWriter.writeInt(out, 1, this.errorCode);
      SafeParcelWriter.writeString(out, 2, this.domain, false);
      SafeParcelWriter.writeString(out, 3, this.message, false);
      SafeParcelWriter.writeParcelable(out, 4, this.cause, flags, false);
      SafeParcelWriter.writeIBinder(out, 5, this.binder, false);
      SafeParcelWriter.finishObjectHeader(out, headerPosition);
   }
}
