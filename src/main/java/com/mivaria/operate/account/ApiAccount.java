package com.mivaria.operate.account;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.provider.OperateProvider;

public class ApiAccount {

    public static boolean isLoggedIn() {
        return OperateProvider.getInstance().getUserProvider().getUserInfo() != null;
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
