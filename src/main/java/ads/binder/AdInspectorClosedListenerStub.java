/*
 * Receiving side of the inspector-closed listener call: u6 accepts only code 1, reads one
 * AdErrorParcel with sr.b and AdErrorParcel.CREATOR, passes in to sr.h, and then hands the error
 * to b0.
 */
package ads.binder;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzdk;
import com.google.android.gms.internal.ads.rr;
import com.google.android.gms.internal.ads.sr;

/**
 * Inspector closed listener stub
 */
public abstract class AdInspectorClosedListenerStub extends rr implements zzdk
{
    public AdInspectorClosedListenerStub()
    {
        super("com.google.android.gms.ads.internal.client.IOnAdInspectorClosedListener");
    }

    @Override
    public final boolean u6(int code, Parcel in, Parcel out, int flags) throws RemoteException
    {
        if (code == 1)
        {
            AdErrorParcel error = (AdErrorParcel) sr.b(in, AdErrorParcel.CREATOR);
            sr.h(in);
            // b0 runs only after the whole request has been read from in.
            this.b0(error);
            // writeNoException is reached only if b0 returns normally, so an exception thrown by
            // b0 skips it.
            out.writeNoException();
            return true;
        } else
        {
            // Any other code is reported as not handled, and in and out are left untouched.
            return false;
        }
    }

}
