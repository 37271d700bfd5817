/*
 * Connects the game SDK's base module to the channel SDK exposed by TheeOperate. sdkInit first
 * shows a full-screen splash chosen by the game's orientation. Only after the splash goes away
 * does it read the channel ID from application meta-data and initialise the channel, and the init
 * result goes to the init callback. Login, payment and exit each call into the channel with the
 * Activity stored by onCreate. They turn the channel's boolean, code and message results into
 * onSuccess/onFail, onLoginSuccess/onLoginFail or onExitConfirm/onExitCancel. The callback from
 * the latest sdkLogin is kept in a field so that a logout started by the channel can be reported
 * through it later.
 */
package com.norsadex.gamesdk.core.channel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.norsadex.gamesdk.core.handler.NorsaDexHandler;
import com.norsadex.gamesdk.core.module.NorsaDexBaseModule;
import com.norsadex.gamesdk.core.open.entity.NorsaDexPayInfo;
import com.norsadex.gamesdk.core.open.entity.NorsaDexRoleInfo;
import com.norsadex.gamesdk.core.open.listener.NorsaDexCallback;
import com.norsadex.gamesdk.core.open.listener.NorsaDexExitCallback;
import com.norsadex.gamesdk.core.open.listener.NorsaDexLoginCallback;
import com.norsadex.gamesdk.core.platform.entity.NorsaDexPlatOrderInfo;
import com.norsadex.gamesdk.core.platform.entity.NorsaDexPlatUserInfo;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.api.TheeUserListener;

/**
 * Channel module: shows a splash image, then starts the channel SDK and routes its login, role
 * report, payment and exit results into the NorsaDex callbacks.
 */
public class NorsaDexPlatformModuleImpl extends NorsaDexBaseModule {
    private static final String TAG = "norsadex";
    /**
     * Set by each sdkLogin call and read by the user listener registered during channel init, so a
     * logout from the channel goes to the most recent login caller.
     */
    private NorsaDexLoginCallback<NorsaDexPlatUserInfo> norsaDexLoginCallback;
    /**
     * The Activity given to onCreate; login, recharge, the exit prompt and channel destroy all
     * pass it, so onCreate has to run before any of them.
     */
    private Activity mActivity;

    public NorsaDexPlatformModuleImpl() {
    }

    @Override
    public boolean sdkShowAgreement() {
        return false;
    }

    @Override
    public boolean sdkShowAgeTip() {
        return false;
    }

    @Override
    public boolean sdkRequestPermission() {
        return false;
    }

    /**
     * 先显示渠道闪屏图片,闪屏消失后初始化渠道SDK
     *
     * @param context        上下文
     * @param norsaDexCallback 回调
     */
    @Override
    public void sdkInit(Activity context, NorsaDexCallback<String> norsaDexCallback) {
        super.sdkInit(context, norsaDexCallback);
        // The splash name follows the game config's orientation flag; if that drawable does not
        // exist, the helper calls onDismiss at once and channel init starts with no delay.
        Log.i(TAG, "sdkInit");
        // 加载全屏图片
        NorsaDexScreenImageHelper.showFullScreenImage(context,
                NorsaDexHandler.getInstance().getGameConfig().isLandscape() ? "tb_channel_splash_land" : "tb_channel_splash_port",
                new NorsaDexScreenImageHelper.OnDismissCallback() {
                    @Override
                    public void onDismiss() {
                        // 初始化渠道SDK
                        sdkChannelInit(context, norsaDexCallback);
                    }
                });
    }

    // 处理渠道初始化逻辑
    private void sdkChannelInit(Activity context, NorsaDexCallback<String> norsaDexCallback) {
        // The channel ID comes from the application meta-data key NorsaDexChannelId. An integer or
        // string value is accepted; a missing or empty one gives "".
        String gameId = NorsaDexPlatformUtils.getAppMetaValue(context.getApplication(), "NorsaDexChannelId", "");
        // Init stops here with code -2000 before the channel SDK is touched, so in this case the
        // user listener below is not registered either.
        if (gameId.isEmpty()) {
            // 渠道初始化失败，渠道ID为空
            Log.e(TAG, "渠道初始化失败，渠道ID为空");
            norsaDexCallback.onFail(-2000, "渠道ID为空");
            return;
        }

        // The channel UI uses the same orientation flag as the splash, in its sensor variant, so
        // the screen can turn between both landscape or both portrait directions.
        boolean landscape = NorsaDexHandler.getInstance().getGameConfig().isLandscape();
        TheeOptions ops = new TheeOptions.Builder(context)
                                         .setGameId(gameId)
                                         .setOrientation(
                                                 landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                                         .compatNotch(true)
                                         .build();
        TheeOperate.init(context, ops, new TheeListener() {
            @Override
            public void onResult(boolean isSuc, int code, String message) {
                // On success the init callback gets an empty string; on failure the channel's own
                // code and message are passed through unchanged.
                if (isSuc) {
                    Log.i(TAG, "渠道初始化成功");
                    norsaDexCallback.onSuccess("");
                } else {
                    // 渠道初始化失败，错误码：code，错误信息：message
                    Log.e(TAG, "渠道初始化失败，错误码：" + code + "，错误信息：" + message);
                    norsaDexCallback.onFail(code, message);
                }
            }
        });
        // 注册用户监听
        TheeOperate.setUserListener(new TheeUserListener() {
            // A logout reported by the channel is sent to whatever login callback sdkLogin stored
            // last.
            @Override
            public void onLogout() {
                Log.i(TAG, "渠道登出成功");
                norsaDexLoginCallback.onLogoutSuccess();
            }
        });
    }

    /**
     * 渠道已登录时直接返回用户信息,否则调起渠道登录
     *
     * @param norsaDexLoginCallback 登录回调
     */
    @Override
    public void sdkLogin(NorsaDexLoginCallback<NorsaDexPlatUserInfo> norsaDexLoginCallback) {
        super.sdkLogin(norsaDexLoginCallback);
        Log.i(TAG, "sdkLogin");
        this.norsaDexLoginCallback = norsaDexLoginCallback;
        // When the channel already has a session, no login UI is shown and the cached user is
        // mapped just like a fresh login: the account fills both userId and userName, and the
        // channel token becomes token.
        if (TheeOperate.isLogin()) {
            TheeUser user = TheeOperate.getUser();
            // 渠道已登录,直接返回用户信息
            Log.i(TAG, "渠道已登录，直接获取用户信息:" + user.toString());
            NorsaDexPlatUserInfo userInfo = new NorsaDexPlatUserInfo();
            userInfo.userId = user.getAccount();
            userInfo.userName = user.getAccount();
            userInfo.token = user.getToken();
            norsaDexLoginCallback.onLoginSuccess(userInfo);
        } else {
            // 下面是登录流程
            TheeOperate.login(mActivity, new TheeDataListener<TheeUser>() {
                @Override
                public void onResult(boolean isSuc, int code, String message, TheeUser user) {
                    // Failure codes and messages come straight from the channel, so the game sees
                    // channel codes here, not codes defined by this module.
                    if (isSuc) {
                        Log.i(TAG, "渠道登录成功:" + user.toString());
                        NorsaDexPlatUserInfo userInfo = new NorsaDexPlatUserInfo();
                        userInfo.userId = user.getAccount();
                        userInfo.userName = user.getAccount();
                        userInfo.token = user.getToken();
                        norsaDexLoginCallback.onLoginSuccess(userInfo);
                    } else {
                        // 渠道登录失败，错误码：code，错误信息：message
                        Log.e(TAG, "渠道登录失败，错误码：" + code + "，错误信息：" + message);
                        norsaDexLoginCallback.onLoginFail(code, message);
                    }
                }
            });
        }
    }

    @Override
    public void sdkLogout() {
        super.sdkLogout();
        Log.i(TAG, "sdkLogout");
        // No callback is given here; the game hears of the logout only through the user listener
        // registered during init, if the channel calls it.
        TheeOperate.logout();
    }

    @Override
    public void sdkReportRoleInfo(NorsaDexRoleInfo roleInfo) {
        super.sdkReportRoleInfo(roleInfo);
        Log.i(TAG, "sdkReportRoleInfo:" + roleInfo.toString());
        TheeRoleInfo theeRoleInfo = new TheeRoleInfo();
        theeRoleInfo.setServerId(roleInfo.getServerId());
        theeRoleInfo.setServerName(roleInfo.getServerName());
        theeRoleInfo.setRoleId(roleInfo.getRoleId());
        theeRoleInfo.setRoleName(roleInfo.getRoleName());
        theeRoleInfo.setRoleLevel(roleInfo.getRoleLevel());
        theeRoleInfo.setRoleCE(roleInfo.getCombatNum());
        // Stage, recharge amount and guild are sent as "-1". No NorsaDexRoleInfo field is mapped to
        // them.
        theeRoleInfo.setRoleStage("-1");
        theeRoleInfo.setRoleRechargeAmount("-1");
        theeRoleInfo.setRoleGuild("-1");
        // A failed role report is only logged; nothing is returned to the game either way.
        TheeOperate.sendRoleInfo(theeRoleInfo, new TheeListener() {
            @Override
            public void onResult(boolean isSuc, int code, String message) {
                if (isSuc) {
                    Log.i(TAG, "渠道上报角色信息成功");
                } else {
                    // 渠道上报信息失败，错误码：code，错误信息：message
                    Log.e(TAG, "渠道上报角色信息失败，错误码：" + code + "，错误信息：" + message);
                }
            }
        });
    }

    @Override
    public void sdkPay(NorsaDexPayInfo payInfo, NorsaDexPlatOrderInfo orderInfo, NorsaDexCallback<String> norsaDexCallback) {
        super.sdkPay(payInfo, orderInfo, norsaDexCallback);
        Log.i(TAG, "sdkPay:" + payInfo.toString());
        // The price string is parsed as a double for the channel order ("6" → 6.0, "6.99" → 6.99),
        // and a non-numeric price makes Double.parseDouble throw before recharge is called. The
        // order ID from orderInfo becomes the channel order's ID, and the server and role fields
        // come from the role attached to payInfo.
        TheeOrder theeOrder = new TheeOrder(Double.parseDouble(payInfo.getProductPrice()), orderInfo.orderId, payInfo.getProductName())
                .serverId(payInfo.getRoleInfo().getServerId()).serverName(payInfo.getRoleInfo().getServerName())
                .roleId(payInfo.getRoleInfo().getRoleId()).roleName(payInfo.getRoleInfo().getRoleName())
                .roleLevel(payInfo.getRoleInfo().getRoleLevel());
        TheeOperate.recharge(mActivity, theeOrder, new TheeListener() {
            @Override
            public void onResult(boolean isSuc, int code, String message) {
                // On success the channel's message text is what reaches onSuccess.
                if (isSuc) {
                    Log.i(TAG, "渠道充值成功:" + message);
                    norsaDexCallback.onSuccess(message);
                } else {
                    // 渠道充值失败，错误码：code，错误信息：message
                    Log.e(TAG, "渠道充值失败，错误码：" + code + "，错误信息：" + message);
                    norsaDexCallback.onFail(code, message);
                }
            }
        });
    }

    @Override
    public void sdkExitGame(NorsaDexExitCallback norsaDexExitCallback) {
        super.sdkExitGame(norsaDexExitCallback);
        Log.i(TAG, "sdkExitGame");
        // 游戏方退出游戏时传入退出游戏回调
        TheeOperate.shouldQuitGame(mActivity, new TheeOperate.OnQuitGameListener() {
            @Override
            public void onQuitGame(boolean isExit) {
                // Confirming exit tears down the channel SDK on the stored Activity first, so the
                // game's onExitConfirm runs after the channel is destroyed; cancelling leaves the
                // channel as it was.
                if (isExit) {
                    // 从游戏退出渠道
                    TheeOperate.destroy(mActivity);
                    norsaDexExitCallback.onExitConfirm();
                } else {
                    norsaDexExitCallback.onExitCancel();
                }
            }
        });
    }

    @Override
    public void onCreate(Activity context, Bundle savedInstanceState) {
        super.onCreate(context, savedInstanceState);
        this.mActivity = context;
        Log.i(TAG, "onCreate");
        // The field is assigned before this check, and a null Activity ends here with a
        // RuntimeException instead of reaching later channel calls.
        if (mActivity == null) {
            throw new RuntimeException("onCreate activity 为空!");
        }
    }

    /**
     * This and the remaining lifecycle hooks only defer to the base module and log; none of them
     * forwards anything to the channel SDK.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "onConfigurationChanged");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult");
    }

    @Override
    public String sdkVersion() {
        // An empty string is reported as the SDK version.
        return "";
    }
}
