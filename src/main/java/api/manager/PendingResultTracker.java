/*
 * Keeps a weakly held, synchronized set of BasePendingResults. track adds a result and passes it
 * the shared ConnectionLostListener through n. releaseCompleted passes null through n to each
 * result and drops those whose j() is true. Results no longer referenced elsewhere can also vanish
 * from the set through garbage collection.
 */
package api.manager;

import androidx.annotation.VisibleForTesting;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class PendingResultTracker {
    public static final Status CONNECTION_LOST_STATUS = new Status(CommonStatusCodes.INTERNAL_ERROR, "The connection to Google Play services was lost");
    @VisibleForTesting
    public final Set pendingResults = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));
    public final ConnectionLostListener removalListener;

    public PendingResultTracker() {
        this.removalListener = new ConnectionLostListener(this);
    }

    public final void releaseCompleted() {
        Set results = this.pendingResults;
        // Iterating a copy lets the loop remove entries from the live set without disturbing the
        // iteration.
        BasePendingResult[] snapshot = (BasePendingResult[]) results.toArray(new BasePendingResult[0]);
        int count = snapshot.length;

        for (int index = 0; index < count; ++index) {
            BasePendingResult result = snapshot[index];
            result.n(null);
            if (result.j()) {
                results.remove(result);
            }
        }

    }

    public final void track(BasePendingResult result) {
        this.pendingResults.add(result);
        result.n(this.removalListener);
    }
}
