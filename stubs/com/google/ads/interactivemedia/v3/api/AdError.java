// Stand-in for the IMA SDK (not served; an ad service): an ad error, raised when an ad tag or stream
// request can't be loaded or read, or an ad can't be played.
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {

    public enum AdErrorType { LOAD, PLAY }

    public enum AdErrorCode {
        VAST_LOAD_TIMEOUT(301),
        VAST_NO_ADS_AFTER_WRAPPER(303),
        VAST_MALFORMED_RESPONSE(900),
        UNKNOWN_AD_RESPONSE(1009),
        UNKNOWN_ERROR(1010);

        private final int errorNumber;

        AdErrorCode(int errorNumber) {
            this.errorNumber = errorNumber;
        }

        public int getErrorNumber() { return errorNumber; }
    }

    private final AdErrorType errorType;
    private final AdErrorCode errorCode;

    public AdError(AdErrorType errorType, AdErrorCode errorCode, String message) {
        super(message);
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public AdErrorType getErrorType() { return errorType; }

    public AdErrorCode getErrorCode() { return errorCode; }

    public int getErrorCodeNumber() { return errorCode.getErrorNumber(); }
}
