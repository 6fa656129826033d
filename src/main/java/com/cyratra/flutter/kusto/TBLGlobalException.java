/*
 * Builds an "UncaughtException" collector event. It adds the exception's message and stack trace,
 * copied from TBLExceptionData, to the common TBLKustoRequest fields.
 */
package com.cyratra.flutter.kusto;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.cyratra.flutter.gueh.exception.TBLExceptionData;
import com.cyratra.flutter.utils.TBLJSONUtils;

import org.json.JSONObject;

@Instrumented
public class TBLGlobalException extends TBLKustoRequest {

    private static final String TAG = "GlobalExceptionReport";
    private static final String UNCAUGHT_EXCEPTION_EVENT = "UncaughtException";
    private static final String EXCEPTION_MESSAGE = "exceptionMessage";
    private static final String EXCEPTION_STACK_TRACE = "exceptionStackTrace";
    /**
     * Both strings are captured at construction, so the body reflects the exception as it was
     * reported even if the data object is reused.
     */
    private final String mMessage;
    private final String mStackTrace;

    public TBLGlobalException(TBLExceptionData data) {
        mMessage = data.getMessage();
        mStackTrace = data.getStackTrace();
    }

    @Override
    public String getEventType() {
        return UNCAUGHT_EXCEPTION_EVENT;
    }

    @Override
    public JSONObject getJsonBody() {
        try {
            JSONObject jsonObject = super.getJsonBody();
            jsonObject.put(EXCEPTION_MESSAGE, TBLJSONUtils.getJsonNullIfNeeded(mMessage));
            jsonObject.put(EXCEPTION_STACK_TRACE, TBLJSONUtils.getJsonNullIfNeeded(mStackTrace));
            return jsonObject;
        } catch (Exception e) {
            // On any failure the caller gets an empty object with no type or fields instead of an
            // exception.
            LogInstrumentation.e(TAG, "GlobalExceptionReport | getJsonBody | Failed to extract Json from object.");
            return new JSONObject();
        }
    }

    @Override
    public String getTag() {
        // TAG serves both as the log tag and as this request's tag.
        return TAG;
    }
}
