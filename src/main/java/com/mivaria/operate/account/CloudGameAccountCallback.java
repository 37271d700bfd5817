/*
 * Sends a "cloud_login" log event that carries the cloud client and the signed-in account.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.LogEvent;

/**
 * Records a cloud game's sign-in with the backend.
 */
public class CloudGameAccountCallback {

    /**
     * getUserInfo is null when signed out, so this must run after login or getAccount fails on
     * null.
     */
    public static void onLogin() {
        LogEvent.create().put("event", "cloud_login")
                .put("client", OperateProvider.getInstance().getCloudProvider().getClient())
                .put("account", OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount()).send();
    }
}
