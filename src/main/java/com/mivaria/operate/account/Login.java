/*
 * Keeps one pending listener between start, which opens OperateActivity on the silent-login page,
 * and onResult, which receives the outcome. A second start before a result replaces the first
 * listener, and the first listener then never hears back. On success, observers are told of the
 * login and it is reported even when no listener waits.
 */
package com.mivaria.operate.account;

import android.app.Activity;

import com.mivaria.operate.account.silent.AppSilentLoginFragment;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.dist.DistReporter;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.AbsActivity;

/**
 * One login at a time: the SDK's screen runs the silent login through the vending app, and the
 * outcome goes to the pending listener.
 */
public class Login {

    private static final Login INSTANCE = new Login();

    /**
     * Cleared in onResult before the listener runs, so a second result for the same login finds
     * null and only notifies observers.
     */
    private TheeDataListener<TheeUser> pending;

    public static Login get() {
        return INSTANCE;
    }

    public void start(Activity activity, TheeDataListener<TheeUser> listener) {
        pending = listener;
        AbsActivity.Launcher(activity, OperateActivity.class).fragment(AppSilentLoginFragment.class).start();
    }

    public void onResult(AlResult<Void> result) {
        TheeDataListener<TheeUser> listener = pending;
        pending = null;
        if (result.success()) {
            OperateProvider.getInstance().notifyLoginStatus(UserProvider.LoginStatus.onLogin);
            DistReporter.reportLogin();
        }
        if (listener == null) {
            return;
        }
        if (result.success()) {
            UserInfoEntity user = OperateProvider.getInstance().getUserProvider().getUserInfo();
            // Account and token come from the user that UserProvider.onLogin just stored. Code 0
            // with an empty message means success.
            listener.onResult(true, 0, "", new TheeUser(user.getAccount(), user.getToken()));
        } else {
            listener.onResult(false, result.code(), result.message(), null);
        }
    }
}
