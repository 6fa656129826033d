// Stand-in for the NewRelic Android agent (not served): the interface its plugin adds to traced classes.
package com.newrelic.agent.android.api.v2;

import com.newrelic.agent.android.tracing.Trace;

public interface TraceFieldInterface {
    void _nr_setTrace(Trace trace);
}
