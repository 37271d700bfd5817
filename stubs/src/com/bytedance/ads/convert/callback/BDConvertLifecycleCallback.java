package com.bytedance.ads.convert.callback;

/**
 * Stand-in for the ad-attribution SDK's lifecycle callback.
 */
public interface BDConvertLifecycleCallback {

    void onInitSuccess();

    void onInitFailure(int reason, Throwable throwable);

    void onEventSendSuccess(String label, String requestId);

    void onEventSendFailure(String label, int reason, String requestId, Throwable throwable);

    void onOtherError(int reason, Throwable throwable);
}
