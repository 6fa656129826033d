package ads.binder;

import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.internal.client.zzco;

/**
 * A client API object made in one of three ways: directly, through the client API, or as the fallback.
 */
public abstract class ClientApiRequest {
    @Nullable
    public abstract Object createDirect() throws RemoteException;

    public abstract Object createViaClient(zzco client) throws RemoteException;

    @Nullable
    public abstract Object fallback();
}
