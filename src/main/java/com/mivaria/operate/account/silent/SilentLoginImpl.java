/*
 * Runs a token login with the stored platform token and sends the outcome to Login's pending
 * listener. With no stored login, the token sent is "".
 */
package com.mivaria.operate.account.silent;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.provider.OperateProvider;

/**
 * Signs in again with the stored login.
 */
public class SilentLoginImpl {

    public void start() {
        LoginPresenter presenter = LoginPresenter.create();
        presenter.setCallback(result -> Login.get().onResult(result));
        presenter.tokenLogin(OperateProvider.getInstance().getUserProvider().storedToken());
    }
}
