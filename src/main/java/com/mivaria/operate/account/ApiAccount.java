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
        Activity activity = provider.currentActivity();
        if (activity != null) {
            UserCenterNewHandler.close(activity);
        }
        provider.notifyLoginStatus(UserProvider.LoginStatus.onLogin);
        if (provider.userListener != null) {
            provider.userListener.onLogout();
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
        provider.notifyLoginStatus(UserProvider.LoginStatus.onLogout);
        if (provider.userListener != null) {
            provider.userListener.onLogout();
        }
    }
}
