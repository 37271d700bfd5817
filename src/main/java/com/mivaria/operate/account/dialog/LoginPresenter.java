/*
 * login and tokenLogin both end in onLogin. On success it stores the LoginEntity in UserProvider,
 * which also saves an encoded copy, and then answers the callback with OK. A failure passes the
 * status through with no data. Call setCallback before either one, because onLogin calls the
 * callback without a null check.
 */
package com.mivaria.operate.account.dialog;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

/**
 * Signs in and keeps the signed-in user, then answers its callback.
 */
public class LoginPresenter {

    private AlListener<Void> callback;

    public static LoginPresenter create() {
        return new LoginPresenter();
    }

    public void setCallback(AlListener<Void> callback) {
        this.callback = callback;
    }

    public void login(String type, String authCode, String source) {
        new LoginModel().login(type, authCode, source, this::onLogin);
    }

    public void tokenLogin(String token) {
        new LoginModel().tokenLogin(token, this::onLogin);
    }

    private void onLogin(AlResult<LoginEntity> result) {
        if (result.success()) {
            OperateProvider.getInstance().getUserProvider().onLogin(result.data());
            callback.onFinished(AlResult.OK);
        } else {
            callback.onFinished(new AlResult<>(result));
        }
    }
}
