// Stand-in for the Mobile Ads SDK's InitializationStatus, under the member name of the project's R8-renamed copy (not
// served): the status of each adapter by class name.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map a();
}
