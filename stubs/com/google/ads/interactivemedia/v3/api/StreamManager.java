// Stand-in for the IMA SDK (not served; an ad service is not rebuilt): only the members the project calls.
package com.google.ads.interactivemedia.v3.api;

import androidx.annotation.Nullable;
import java.util.List;
import java.util.Map;

public interface StreamManager {
    long getContentTimeMsForStreamTimeMs(long streamTimeMs);

    long getStreamTimeMsForContentTimeMs(long contentTimeMs);

    List<CuePoint> getCuePoints();

    @Nullable
    CuePoint getPreviousCuePointForStreamTimeMs(long streamTimeMs);

    void replaceAdTagParameters(Map<String, String> adTagParameters);
}
