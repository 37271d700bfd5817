package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for Alipay's pay task (billing): nobody pays here, so pay answers that the user
 * cancelled, unless a test's own call sets another answer.
 */
public class PayTask {

    public static final String USER_CANCELLED = "resultStatus={6001};memo={用户中途取消};result={}";

    private static volatile String answer = USER_CANCELLED;

    public PayTask(Activity activity) {
    }

    public static void setAnswer(String result) {
        answer = result == null ? USER_CANCELLED : result;
    }

    public String getVersion() {
        return "stand-in";
    }

    public String pay(String orderInfo, boolean showLoading) {
        return answer;
    }
}
