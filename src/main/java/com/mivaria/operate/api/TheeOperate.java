package com.mivaria.operate.api;

import android.app.Activity;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.provider.security.TheeCryptProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.network.JSONModel;
import com.mivaria.operate.support.network.Request;

/**
 * The SDK's entry for the game.
 */
public class TheeOperate {

    public interface OnQuitGameListener {
        void onQuitGame(boolean isExit);
    }

    /**
     * Starts the SDK, then crypt; what follows crypt's success is {@link ApiMain#onCryptReady}.
     * When crypt fails the retry/quit dialog shows and the listener waits; with no screen to show it on,
     * the listener hears the failure.
     */
    public static void init(Activity activity, TheeOptions options, TheeListener listener) {
        OperateProvider.getInstance().init(activity, options);
        new TheeCryptProvider().initCrypt((code, msg) -> {
            if (code == 0) {
                ApiMain.onCryptReady(activity, listener);
            } else {
                listener.onResult(false, code, msg);
            }
        });
    }

    public static TheeOptions getOptions() {
        return OperateProvider.getInstance().options();
    }

    public static void setUserListener(TheeUserListener listener) {
        OperateProvider.getInstance().userListener = listener;
    }

    public static boolean isLogin() {
        return ApiAccount.isLoggedIn();
    }

    public static TheeUser getUser() {
        UserInfoEntity user = OperateProvider.getInstance().getUserProvider().getUserInfo();
        return user == null ? null : new TheeUser(user.getAccount(), user.getToken());
    }

    /**
     * Signs in through the vending app on the SDK's screen, once init has succeeded.
     */
    public static void login(Activity activity, TheeDataListener<TheeUser> listener) {
        if (OperateProvider.getInstance().config() == null) {
            listener.onResult(false, 3, Res.getString(Res.string("thee_ope_not_initialized")), null);
            return;
        }
        Login.get().start(activity, listener);
    }

    public static void logout() {
        ApiAccount.logout();
    }

    /**
     * Pays the order through the channel the server config names, once init has succeeded and the
     * user has signed in.
     */
    public static void recharge(Activity activity, TheeOrder order, TheeListener listener) {
        ConfigModel config = OperateProvider.getInstance().config();
        if (config == null || !isLogin()) {
            listener.onResult(false, 3, Res.getString(Res.string(config == null ? "thee_ope_not_initialized" : "thee_ope_not_logged_in")));
            return;
        }
        ApiRecharge.getInstance().start(activity, OrderModel.from(order, config.orderInfo.payType), listener);
    }

    /**
     * Posts the role to the backend.
     */
    public static void sendRoleInfo(TheeRoleInfo roleInfo, TheeListener listener) {
        Request.post().api(ApiProvider.buildUrl("user-reportRole"))
                .body(OperateProvider.getInstance().commonParams())
                .body(roleInfo.toParams())
                .execute(JSONModel.class, result -> listener.onResult(result.success(), result.code(), result.message()));
    }

    /**
     * Asks the player whether to quit.
     */
    public static void shouldQuitGame(Activity activity, OnQuitGameListener listener) {
        new ConfirmDialog(activity, new AbsDialog.Builder().cancelable(false)
                .title(Res.string("thee_ope_quit_title"))
                .positiveButton(Res.string("thee_ope_quit_game"), (dialog, which) -> {
                    dialog.dismiss();
                    listener.onQuitGame(true);
                })
                .negativeButton(Res.string("thee_action_cancel"), (dialog, which) -> {
                    dialog.dismiss();
                    listener.onQuitGame(false);
                }), Res.string("thee_ope_quit_message")).show();
    }

    public static void destroy(Activity activity) {
        if (AlContext.appContext() != null) {
            DLLImplApk.singleton().destroy(activity);
            OperateProvider.getInstance().release(activity);
        }
    }
}
