package ads.binder;

import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receiving side of IAdMetadataListener: transaction 1, the one AdMetadataListenerProxy.zze sends, calls zze.
 */
public abstract class AdMetadataListenerBase extends AdMetadataListenerStub {
    @Override
    public final boolean u6(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return false;
        }
        this.zze();
        reply.writeNoException();
        return true;
    }
}
