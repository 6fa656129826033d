/*
 * Answers the lightweight ads service interface without doing any real work. S1 and u2, the two
 * calls that take a zzccd reply, both go to reportPlayServicesMissing. Every other override either
 * does nothing or returns a fixed value: an empty Bundle, false, an empty string, null or 0.
 */
package ads.binder;

import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.internal.client.zzdn;
import com.google.android.gms.ads.internal.client.zzdq;
import com.google.android.gms.ads.internal.client.zzdx;
import com.google.android.gms.ads.internal.util.client.f_2;
import com.google.android.gms.ads.internal.util.client.n_2;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.hf0;
import com.google.android.gms.internal.ads.nf0;
import com.google.android.gms.internal.ads.tf0;
import com.google.android.gms.internal.ads.zzcbt;
import com.google.android.gms.internal.ads.zzcbz;
import com.google.android.gms.internal.ads.zzccd;

/**
 * Lightweight ads service Stub.
 */
final public class LightweightAdsStub extends hf0
{
    /**
     * Report that play services is missing.
     */
    public static void reportPlayServicesMissing(zzccd reply)
    {

        // The fixed message is passed to n_2.c. Then a LiteAdsErrorRunnable wrapping reply is
        // passed to f_2.b.post, so whatever that runnable does with reply happens when the posted
        // task runs, not inside this call.
        n_2.c("This app is using a lightweight version of the Google Mobile Ads SDK that requires the latest Google Play services to be installed, but Google Play services is either missing or out of date.");
        f_2.b.post(new LiteAdsErrorRunnable(reply));

    }

    /**
     * This override and the other empty-bodied setters and registrations drop their arguments.
     */
    @Override
    public final void H2(tf0 data)
    {

    }

    @Override
    public final void S1(AdSizeParcel size, zzccd reply) throws RemoteException
    {
        // The size argument is ignored, and only reply is used.
        reportPlayServicesMissing(reply);
    }

    @Override
    public final void Z0(nf0 data) throws RemoteException
    {

    }

    @Override
    public final void a0(IObjectWrapper data) throws RemoteException
    {

    }

    @Override
    public final void a3(zzcbz data) throws RemoteException
    {

    }

    @Override
    public final void a5(zzdn data) throws RemoteException
    {

    }

    @Override
    @Nullable
    public final String j()
    {
        // j returns null, while zzj returns a non-null empty string, so callers must handle both
        // forms of "no value".
        return null;
    }

    @Override
    public final void m5(long data)
    {

    }

    @Override
    public final void s6(boolean data)
    {

    }

    @Override
    public final void t1(zzdq data)
    {

    }

    @Override
    public final void u2(AdSizeParcel size, zzccd reply) throws RemoteException
    {
        // Same as S1: size is ignored and reply goes to reportPlayServicesMissing.
        reportPlayServicesMissing(reply);
    }

    @Override
    public final void w3(IObjectWrapper data, boolean dnd)
    {

    }

    @Override
    public final Bundle zzg() throws RemoteException
    {
        // A new Bundle is returned on each call, so a caller that fills it changes nothing here.
        return new Bundle();
    }

    @Override
    public final boolean zzi() throws RemoteException
    {
        return false;
    }

    @Override
    public final String zzj() throws RemoteException
    {
        return "";
    }

    @Override
    @Nullable
    public final zzcbt zzl()
    {
        return null;
    }

    @Override
    public final zzdx zzm()
    {
        return null;
    }

    @Override
    public final long zzq()
    {
        // zzq always reports 0, just as zzi always reports false.
        return 0;
    }
}
