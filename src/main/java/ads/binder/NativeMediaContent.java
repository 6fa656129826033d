/*
 * MediaContent backed by a video controller and an optional main image, which are assigned
 * directly to public fields. The boolean queries forward to the controller and report false when
 * the remote call throws.
 */
package ads.binder;

import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.internal.ads.zzblp;
import com.google.android.gms.internal.ads.zzbmj;

public final class NativeMediaContent implements MediaContent {
   public zzblp videoController;
   @Nullable
   public zzbmj mainImage;

   @Override
   public final boolean a() {
      // videoController must be set before a or zza is called. A null field throws
      // NullPointerException, which is not caught here.
      try {
         return this.videoController.zzk();
      } catch (RemoteException exception) {
         com.google.android.gms.ads.internal.util.client.n_2.d("", exception);
         return false;
      }
   }

   public final zzblp getVideoController() {
      return this.videoController;
   }

   @Override
   public final boolean zza() {
      try {
         return this.videoController.zzl();
      } catch (RemoteException exception) {
         com.google.android.gms.ads.internal.util.client.n_2.d("", exception);
         return false;
      }
   }

   @Override
   @Nullable
   public final zzbmj zzb() {
      return this.mainImage;
   }
}
