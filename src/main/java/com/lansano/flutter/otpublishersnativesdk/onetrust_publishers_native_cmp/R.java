package com.lansano.flutter.otpublishersnativesdk.onetrust_publishers_native_cmp;

public final class R {
    private R() {}
}
