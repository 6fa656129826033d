// Stand-in for media3-datasource-cronet's CronetUtil (not served): builds an engine from the first
// enabled Cronet provider found by the served cronet-api, or returns null when there is none.
package androidx.media3.datasource.cronet;

import android.content.Context;
import androidx.annotation.Nullable;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;

public final class CronetUtil {

    private CronetUtil() {}

    @Nullable
    public static CronetEngine buildCronetEngine(Context context) {
        for (CronetProvider provider : CronetProvider.getAllProviders(context)) {
            if (!provider.isEnabled()) {
                continue;
            }
            try {
                return provider.createBuilder().build();
            } catch (RuntimeException e) {
                // This provider cannot build an engine here; try the next one.
            }
        }
        return null;
    }
}
