/*
 * Sends events built by TBLKustoRequest subclasses to a collector over HTTP. The constructor
 * builds a KustoApiService proxy through NetworkExecutable, backed by the HttpManager of a new
 * LightNetwork. sendEventToKusto serialises a request's body and sends it as a GET whose "data"
 * query parameter carries the JSON text. Both success and failure are reported to the caller's
 * NetworkResponse.
 */
package com.cyratra.flutter.handlers;

import android.content.Context;

import androidx.annotation.Keep;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.cyratra.flutter.TBLTaboolaContextManager;
import com.cyratra.flutter.kusto.TBLKustoRequest;
import com.cyratra.flutter.lightnetwork.LightNetwork;
import com.cyratra.flutter.lightnetwork.dynamic_url.DynamicRequest;
import com.cyratra.flutter.lightnetwork.dynamic_url.NetworkExecutable;
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.GET;
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.Query;
import com.cyratra.flutter.lightnetwork.protocols.http.HttpError;
import com.cyratra.flutter.lightnetwork.protocols.http.HttpManager;

import org.json.JSONObject;

@Instrumented
@Keep
public class TBLKustoHandler {
    /**
     * Default collector base url, used when KUSTO_URL_PROPERTY is not set.
     */
    private static final String KUSTO_BEACON_URL = "https://collector.example";
    /**
     * System property that points the events at another collector, such as a server on this machine.
     */
    public static final String KUSTO_URL_PROPERTY = "cyratra.kusto.url";
    private static final String TAG = "KustoHandler";
    /**
     * Proxy whose sendEvent calls become requests against the chosen base url.
     */
    private KustoApiService mKustoApiService;

    /**
     * Each handler creates its own LightNetwork. Its HttpManager backs the KustoApiService proxy
     * created here, whose base url is the collector. appContext also becomes the context that
     * Kusto requests read their app details from.
     */
    public TBLKustoHandler(Context appContext) {
        TBLTaboolaContextManager.getInstance().init(appContext);
        LightNetwork mKustoLightNetwork = new LightNetwork(appContext);
        // System.getProperty returns the property's value when it is set and the default collector
        // url otherwise.
        mKustoApiService = new NetworkExecutable(mKustoLightNetwork.getHttpManager(), System.getProperty(KUSTO_URL_PROPERTY, KUSTO_BEACON_URL)).create(KustoApiService.class);
    }

    public void sendEventToKusto(TBLKustoRequest kustoRequest, HttpManager.NetworkResponse networkResponse) {
        try {
            JSONObject jsonObject = kustoRequest.getJsonBody();
            // A null body is passed on as null instead of failing here, and a non-null body is
            // pretty-printed with an indent of two spaces.
            String jsonString = (jsonObject == null) ? null : JSONObjectInstrumentation.toString(jsonObject, 2);
            try {
                // Failures from building or executing the request are logged and passed to
                // networkResponse as an HttpError carrying the exception's message; with a null
                // networkResponse they are only logged.
                mKustoApiService.sendEvent(jsonString).execute(networkResponse);
            } catch (Exception e) {
                LogInstrumentation.e(TAG, "sendEventToKusto: error " + e.getLocalizedMessage(), e);
                if (networkResponse != null) {
                    networkResponse.onError(new HttpError(e.getLocalizedMessage()));
                }
            }
        } catch (Exception e) {
            // Catches failures from getJsonBody or serialisation and reports them the same way as
            // send failures.
            LogInstrumentation.e(TAG, "sendEventToKusto: error " + e.getLocalizedMessage(), e);
            if (networkResponse != null) {
                networkResponse.onError(new HttpError(e.getLocalizedMessage()));
            }
        }
    }

    /**
     * The annotations describe the request that NetworkExecutable.create builds: a GET carrying
     * the JSON text in the query parameter named data.
     */
    public interface KustoApiService {
        @GET
        DynamicRequest sendEvent(@Query("data") String jsonString);
    }
}
