// Stand-in for the NewRelic Android agent (not served): JSONArray.toString as the agent rewrites it.
package com.newrelic.agent.android.instrumentation;

import org.json.JSONArray;

public final class JSONArrayInstrumentation {
    private JSONArrayInstrumentation() {
    }

    public static String toString(JSONArray array) { return array.toString(); }
}
