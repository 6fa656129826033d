/*
 * A ClientApiRequest variant that produces an ad overlay for an Activity. createDirect chooses its
 * source using a flag read from ClientSingletons. When the flag is on, it passes the activity and
 * a class name to q_2.a and calls zze on the resulting creator. When the flag is off, it asks the
 * broker's overlay creator. createViaClient asks a zzco client instead, and fallback reports the
 * overlay as unavailable and returns null.
 */
package ads.binder;

import android.app.Activity;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.internal.client.zzco;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.fd0;
import com.google.android.gms.internal.ads.lc0;
import com.google.android.gms.internal.ads.nc0;
import com.google.android.gms.internal.ads.oy;
import com.google.android.gms.internal.ads.yy;
import com.google.android.gms.internal.ads.zzbys;

import java.util.Objects;

public final class OverlayCreatorRequest extends ClientApiRequest {
   public final ClientApiBroker broker;
   public final Activity activity;

   public OverlayCreatorRequest(ClientApiBroker broker, Activity activity) {
      this.activity = activity;
      Objects.requireNonNull(broker);
      this.broker = broker;
   }

   @Override
   @Nullable
   public final Object createDirect() throws RemoteException {
      Activity activity = this.activity;
      yy.a(activity);
      oy flag = yy.cc;
      if ((Boolean) ClientSingletons.flags().d(flag)) {
         // Load the overlay creator from the Chimera module; on failure report it and give up.
         try {
            IObjectWrapper wrapper = ObjectWrapper.wrap(activity);
            return lc0.v6(((zzbys) com.google.android.gms.ads.internal.util.client.q_2.a(activity, "com.google.android.gms.ads.ChimeraAdOverlayCreatorImpl", (iBinder) -> {
               return nc0.v6((IBinder)iBinder);
            })).zze(wrapper));
         } catch (com.google.android.gms.ads.internal.util.client.p_2 | RemoteException | NullPointerException exception) {
            // The broker's reporter is replaced before use, so the report goes through one built
            // from the application context.
            this.broker.setReporter(fd0.c(this.activity.getApplicationContext()));
            this.broker.getReporter().b(exception, "ClientApiBroker.createAdOverlay");
            return null;
         }
      } else {
         return this.broker.getOverlayCreator().a(activity);
      }
   }

   @Override
   public final Object createViaClient(zzco client) throws RemoteException {
      return client.zzg(ObjectWrapper.wrap(this.activity));
   }

   @Override
   @Nullable
   public final Object fallback() {
      ClientApiBroker.reportUnavailable(this.activity, "ad_overlay");
      return null;
   }
}
