package com.mivaria.operate.account;

import android.app.Activity;

import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.provider.OperateProvider;

public class ApiAccount {

    public static boolean isLoggedIn() {
        return OperateProvider.getInstance().getUserProvider().isLoggedIn();
    }

    /**
     * The account becomes the one in use; the game, told the old one left, signs in again and gets it.
     */
    public static void switchRole(UserInfoEntity account) {
        OperateProvider provider = OperateProvider.getInstance();
        provider.getUserProvider().switchUser(account);
        closeUserCenter(provider);
        provider.notifyLoginStatus(UserProvider.LoginStatus.onLogin);
        if (provider.userListener != null) {
            provider.userListener.onLogout();
        }
    }

    /**
     * The user center closes on a change of user, also under the dialog that made the change: that
     * dialog is gone, though its dismiss listener has not run yet.
     */
    private static void closeUserCenter(OperateProvider provider) {
        Activity activity = provider.currentActivity();
        if (activity != null) {
            provider.getUserCenterHandler().setDialogShowing(false);
            UserCenterNewHandler.close(activity);
        }
    }

    /**
     * The backend no longer takes the user's token: signed out.
     */
    public static void handleAuthFailure() {
        ActivityExt.toast(Res.string("thee_ope_auth_expired"));
        logout();
    }

    /**
     * Clears the user, tells the observers, then the game's user listener.
     */
    public static void logout() {
        OperateProvider provider = OperateProvider.getInstance();
        provider.getUserProvider().clear();
        closeUserCenter(provider);
        provider.notifyLoginStatus(UserProvider.LoginStatus.onLogout);
        if (provider.userListener != null) {
            provider.userListener.onLogout();
        }
    }
}
