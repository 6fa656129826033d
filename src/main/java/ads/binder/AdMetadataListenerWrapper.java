/*
 * Adapts the binder-side metadata callback to a public OnAdMetadataChangedListener, so that each
 * zze call becomes one onAdMetadataChanged call.
 */
package ads.binder;

import android.os.RemoteException;

import androidx.annotation.Nullable;

/**
 * Forwards ad metadata changes to an OnAdMetadataChangedListener.
 */
final public class AdMetadataListenerWrapper extends AdMetadataListenerBase
{
    @Nullable
    public final com.google.android.gms.ads.rewarded.OnAdMetadataChangedListener listener;

    public AdMetadataListenerWrapper(@Nullable com.google.android.gms.ads.rewarded.OnAdMetadataChangedListener listener)
    {
        this.listener = listener;
    }


    @Override
    public final void zze() throws RemoteException
    {
        // A wrapper built with null drops every notification instead of failing.
        if(this.listener != null)
        {
            this.listener.onAdMetadataChanged();
        }
    }
}
