// Stand-in for media3-datasource-cronet's CronetDataSource (not served): its Factory hands every
// request on to the served DefaultHttpDataSource with the same user agent, timeouts and headers.
package androidx.media3.datasource.cronet;

import androidx.annotation.Nullable;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import java.util.Map;
import java.util.concurrent.Executor;
import org.chromium.net.CronetEngine;

public final class CronetDataSource {

    private CronetDataSource() {}

    public static final class Factory implements HttpDataSource.Factory {

        private final DefaultHttpDataSource.Factory upstream = new DefaultHttpDataSource.Factory();

        /**
         * Both arguments are ignored in this stub. Media3's factory sends requests through this
         * Cronet engine, whereas here DefaultHttpDataSource carries them.
         */
        public Factory(CronetEngine cronetEngine, Executor executor) {}

        public Factory setUserAgent(@Nullable String userAgent) {
            upstream.setUserAgent(userAgent);
            return this;
        }

        public Factory setConnectionTimeoutMs(int connectTimeoutMs) {
            upstream.setConnectTimeoutMs(connectTimeoutMs);
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            upstream.setReadTimeoutMs(readTimeoutMs);
            return this;
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            upstream.setDefaultRequestProperties(defaultRequestProperties);
            return this;
        }

        @Override
        public HttpDataSource createDataSource() {
            return upstream.createDataSource();
        }
    }
}
