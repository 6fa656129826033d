/*
 * Client side of the inspector-closed listener call: b0 writes one AdErrorParcel into the parcel
 * from w() with sr.c and passes it to t0 under call code 1, the only code
 * AdInspectorClosedListenerStub.u6 handles.
 */
package ads.binder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzdk;
import com.google.android.gms.internal.ads.qr;
import com.google.android.gms.internal.ads.sr;

/**
 * Inspector closed listener proxy
 */
final public class AdInspectorClosedListenerProxy extends qr implements zzdk
{

    public AdInspectorClosedListenerProxy(IBinder remote)
    {
        super(remote, "com.google.android.gms.ads.internal.client.IOnAdInspectorClosedListener");
    }

    @Override
    public final void b0(AdErrorParcel error) throws RemoteException
    {
        Parcel parcel = this.w();
        // The error is the only argument written, which matches u6 reading exactly one
        // AdErrorParcel for code 1.
        sr.c(parcel, error);
        this.t0(1, parcel);
    }
}
