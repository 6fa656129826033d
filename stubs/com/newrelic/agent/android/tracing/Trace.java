// Stand-in for the NewRelic Android agent (not served): the trace its plugin hands to instrumented classes.
package com.newrelic.agent.android.tracing;

public class Trace {
}
