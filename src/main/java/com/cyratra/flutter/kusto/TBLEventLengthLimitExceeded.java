/*
 * Builds a collector event of type EVENT_SIZE_EXCEED. Besides the common TBLKustoRequest fields,
 * it carries only a measured size of an exception's stack trace and message, not their text.
 */
package com.cyratra.flutter.kusto;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.cyratra.flutter.gueh.exception.TBLExceptionData;
import com.cyratra.flutter.utils.TBLStringUtil;

import org.json.JSONObject;

@Instrumented
public class TBLEventLengthLimitExceeded extends TBLKustoRequest {
    private static final String TAG = TBLEventLengthLimitExceeded.class.getSimpleName();
    private static final String EVENT_TYPE = "EVENT_SIZE_EXCEED";
    private static final String EVENT_SIZE_KEY = "size";
    private final int mEventSize;

    public TBLEventLengthLimitExceeded(TBLExceptionData exceptionData) {
        // The size is measured once at construction, so every later getJsonBody call reports the
        // same number.
        mEventSize = TBLStringUtil.measureStringSize(exceptionData.getStackTrace(), exceptionData.getMessage());
    }

    @Override
    public String getEventType() {
        return EVENT_TYPE;
    }

    @Override
    public JSONObject getJsonBody() {
        try {
            JSONObject jsonObject = super.getJsonBody();
            jsonObject.put(EVENT_SIZE_KEY, mEventSize);
            return jsonObject;
        } catch (Exception e) {
            // If the base body cannot be built, an empty object is returned, so the event then
            // lacks even its type and size.
            LogInstrumentation.e(TAG, "TBLEventDataExceed | getJsonBody | Failed to extract Json from object.");
            return new JSONObject();
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
