// Stand-in for play-services-base's handler base under its renamed name in the project's copy: a Handler on the given
// looper.
package handler;

import android.os.Handler;
import android.os.Looper;

public class LooperHandler extends Handler {
    public LooperHandler(Looper looper) {
        super(looper);
    }
}
