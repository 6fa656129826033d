/*
 * Reads the reason text from a zzdg once, at construction, and serves it from toString afterwards
 * without any further call to the delegate.
 */
package ads.binder;

import android.os.RemoteException;

import com.google.android.gms.ads.MuteThisAdReason;
import com.google.android.gms.ads.internal.client.zzdg;
import com.google.android.gms.ads.internal.util.client.n_2;

/**
 * Ad mute reason
 */
final public class MuteAdReason implements MuteThisAdReason
{
    public final String reasonText;
    public final zzdg delegate;

    public MuteAdReason(zzdg delegate)
    {
        this.delegate = delegate;
        String res = null;
        try{
            // If zze throws RemoteException, the error goes to n_2.d and reasonText stays null, so
            // toString can return null. Other exceptions propagate to the caller.
            res = delegate.zze();
        }catch (RemoteException e)
        {
            n_2.d("", e);
        }
        this.reasonText = res;
    }

    @Override
    public final String toString()
    {
        return this.reasonText;
    }

}
