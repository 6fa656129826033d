/*
 * Wraps a remote IBinder under the IOutOfContextTesterCreator descriptor and adds no methods of
 * its own.
 */
package ads.binder;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.ads.qr;

/**
 * Out-of-context tester creator proxy
 */
public final class OutOfContextTesterCreatorProxy extends qr implements IInterface {
    public OutOfContextTesterCreatorProxy(IBinder remote) {
        super(remote, "com.google.android.gms.ads.internal.client.IOutOfContextTesterCreator");
    }
}
