/*
 * Builds and sends ROUTE intents to the vending app, each carrying a JSON "data" extra whose
 * "router" names the target page and whose "params" hold its arguments. A caller creates an
 * instance, fills the shared intent and fromPath fields through the chained setters, then calls
 * launch. Launch moves to the UI thread and checks that the intent exists, resolves, and that the
 * installed app version is supported. If so, it asynchronously requests a platform code, and
 * prepareAndStart merges the return info, user identity, trace and cloud extras before
 * startVendingActivity starts the page. Otherwise it starts a download. The static
 * sendRouteIntent, and the openX methods that use it, skip all of those checks and start the
 * intent directly from the game activity.
 */
package com.mivaria.operate.impl.vending.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.mivaria.operate.action.PlatformHelper;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.provider.ImplPlatformCodeProvider;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.support.DLLDevice;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.impl.vending.download.VendingAppDownload;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.track.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class ImplVendingAppAction {

    /**
     * The same action is used for every intent built here; only the JSON router in the "data"
     * extra tells the pages apart.
     */
    public static final String ACTION_ROUTE = "com.ssbq.vending.action.ROUTE";

    /**
     * Set by one of the setXxxIntent builders and changed in place by prepareAndStart; if launch
     * finds it null it takes the download branch.
     */
    public Intent intent;

    /**
     * Written to the "intent_external_trace" extra in prepareAndStart, and stays null if no
     * setFromPath variant was called.
     */
    public String fromPath;

    public ImplVendingAppAction setFromPathRes(int fromPathRes) {
        this.fromPath = new ImplFromPathBuilder().append(DLLRes.getString(fromPathRes)).build();
        return this;
    }

    /**
     * 启动帖子详情
     */
    public ImplVendingAppAction setPostDetailIntent(int postId) {
        this.intent = this.buildPostDetailIntent(postId);
        return this;
    }

    /**
     * Produces a "data" extra such as {"router":"post/detail","params":{"id":42}} for postId 42.
     */
    public Intent buildPostDetailIntent(int postId) {

        Intent result = new Intent(ACTION_ROUTE);

        JSONObject data = new JSONObject();
        try {
            JSONObject param = new JSONObject();
            param.put("id", postId);

            data.put("router", "post/detail");
            data.put("params", param);
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so this builder fails loudly instead of
            // returning an intent without data.
            throw new RuntimeException(e);
        }

        result.putExtra("data", data.toString());

        return result;
    }

    /**
     * 启动双开页
     */
    public ImplVendingAppAction setDoubleOpeningIntent() {
        String data = new DLLJson()
                .put("router", "double/opening")
                .put("game_pkg", App.packageName())
                .put("from_type", 1)
                .toString();

        this.intent = new Intent(ACTION_ROUTE);
        this.intent.putExtra("data", data);
        return this;
    }

    /**
     * 启动分身应用
     */
    public ImplVendingAppAction setMultiAppStartIntent() {
        // The intent is created before the try, so if building the JSON fails the intent has no
        // "data" extra, and prepareAndStart then skips its JSON merge.
        intent = new Intent(ACTION_ROUTE);
        try {
            String data = new DLLJson()
                    .put("router", "multi_app_start")
                    .put("params", new JSONObject().put("package", App.packageName()))
                    .toString();
            intent.putExtra("data", data);
        } catch (Throwable e) {
            AlLog.e(e, "VendingAppAction exception: %s", e.getMessage());
        }
        return this;
    }

    public static void launchMultiApp(String fromPath) {
        // On a restricted device the method only shows a toast and returns, with no tracking and
        // no launch. The emulator message is chosen when the first supported ABI name contains
        // "_64", such as "x86_64".
        if (DLLDevice.isRestrictedDevice()) {
            if (Build.SUPPORTED_ABIS[0].contains("_64")) {
                DLLToast.show(Res.string("thee_ope_impl_vending_app_multi_emulator_no_support_toast"));
            } else {
                DLLToast.show(Res.string("thee_ope_impl_vending_app_multi_no_support_toast"));
            }
            return;
        }
        // The same referrer string goes onto both tracker events and the global event attribute
        // before launch, so reports raised during the launch or the following download carry it.
        Tracker.opt("install_app_success")
                .put("referrer", DLLRes.getString(Res.string("thee_ope_impl_vending_app_multi_report")));
        Tracker.opt("download_app_popup_click")
                .put("referrer", DLLRes.getString(Res.string("thee_ope_impl_vending_app_multi_report")));
        ImplEventId.EventAttribute.referrer = DLLRes.getString(Res.string("thee_ope_impl_vending_app_multi_report"));
        // Passing true for needAuthority makes launch apply the installed-version check.
        new ImplVendingAppAction()
                .setFromPath(fromPath)
                .setMultiAppStartIntent()
                .launch(DLLImplApk.singleton().getProvider().gameActivity(), true);
    }

    /**
     * 进入游戏详情页
     */
    public ImplVendingAppAction setGameDetailIntent() {
        intent = new Intent(ACTION_ROUTE);

        JSONObject data = new JSONObject();
        try {
            JSONObject param = new JSONObject();
            param.put("id", ImplOpeProvider.instance().gameInfo().gameId);

            data.put("router", "game/detail");
            data.put("params", param);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        intent.putExtra("data", data.toString());

        return this;
    }

    public ImplVendingAppAction setFromPath(String fromPath) {
        this.fromPath = new ImplFromPathBuilder().append(fromPath).build();
        return this;
    }

    public ImplVendingAppAction setFromPathWithArgs(int format, String arg1, String arg2) {
        // The resource string at format is filled with arg1 and arg2 before it is appended to the
        // path builder.
        this.fromPath = new ImplFromPathBuilder().appendWithArgs(DLLRes.getString(format), arg1, arg2).build();
        return this;
    }

    /**
     * 进入优惠券中心
     */
    public ImplVendingAppAction setCouponCenterIntent() {
        String data = new DLLJson()
                .put("router", "yhq/center")
                .toString();
        intent = new Intent(ACTION_ROUTE);
        intent.putExtra("data", data);
        return this;
    }

    /**
     * 发送intent 保证异步调用intent invoke
     *
     * @param activity      activity
     * @param needAuthority 是否检查授权
     */
    public void launch(final Activity activity, boolean needAuthority) {
        // All work is posted to the UI thread, so the caller may invoke launch from any thread.
        activity.runOnUiThread(() -> {
            // This flag is true only when the check was requested, the app is installed and its
            // version is unsupported; that case always goes to the else branch.
            final boolean show = needAuthority && AlChecker.isVendingAppInstalled() && !VendingAppChecker.isVersionSupported();
            if (null != intent && AlChecker.isIntentSupported(intent) && !show) {
                try {
                    // The code arrives through a callback, and prepareAndStart then receives its
                    // data as the "a_code" value.
                    ImplPlatformCodeProvider.requestCode(result -> prepareAndStart(activity, result.data()));
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                    DLLToast.show(Res.string("thee_ope_impl_vending_app_start_error"));
                }
            } else {
                // For cloud games an outdated app produces only a toast asking for an update, and
                // no download is started.
                if (show && ImplOpeProvider.instance().gameInfo().isCloud()) {
                    DLLToast.show(Res.string("thee_ope_recall_update_version"));
                    return;
                }
                //不可用则重新下载
                final VendingAppDownload downloader = new VendingAppDownload();
                // Reached when the intent is null, cannot be resolved, or the version is outdated;
                // the outdated flag is passed on to the downloader.
                downloader.start(activity, show);
            }
        });
    }

    /**
     * 进入首页推荐页
     */
    public ImplVendingAppAction setHomeIntent() {
        intent = new Intent(ACTION_ROUTE);
        JSONObject data = new JSONObject();
        try {
            JSONObject param = new JSONObject();
            param.put("tab_keys", "main-indexRecommend");
            param.put("big_r_game_id", ImplOpeProvider.instance().gameInfo().gameId);
            param.put("big_r_style_index", 3);
            data.put("router", "home");
            data.put("params", param);
        } catch (Throwable e) {
            AlLog.e(e, "VendingAppAction exception: %s", e.getMessage());
        }

        intent.putExtra("data", data.toString());
        return this;
    }

    public void openHomeClassify(String classify) {
        JSONObject data = new DLLJson()
                .put("tab_keys", "main-indexClassify")
                .build();
        // The trace string is formatted from the game id, the classify value and the general
        // download type label.
        sendRouteIntent(data, "home",
                DLLRes.getString(Res.string("thee_ope_impl_platform_report_format_string"),
                        ImplOpeProvider.instance().gameInfo().gameId, classify,
                        DLLRes.getString(Res.string("thee_ope_impl_event_download_type_general"))));
    }

    public void openGameDetail(String id, String from) {
        // Integer.valueOf runs outside any try here, so a non-numeric id throws
        // NumberFormatException to the caller.
        JSONObject data = new DLLJson()
                .put("id", Integer.valueOf(id))
                .put("auto_download", true)
                .build();
        sendRouteIntent(data, "game/detail",
                DLLRes.getString(Res.string("thee_ope_impl_platform_report_format_string"),
                        id, from, DLLRes.getString(Res.string("thee_ope_impl_event_download_type_high_speed"), id, from)));
    }

    /**
     * Starts the intent immediately on the calling thread, with no version check, no explicit
     * package and no user info. Any failure, including a missing game activity, is only logged.
     */
    public static void sendRouteIntent(JSONObject data, String param, String fromPath) {
        try {
            JSONObject intentData = new JSONObject();
            intentData.put("router", param);
            intentData.put("params", data);
            intentData.put("sdk_back_info", new JSONObject().put("pkg", App.packageName()));
            Intent intent = new Intent(ACTION_ROUTE);
            intent.putExtra("data", intentData.toString());
            intent.putExtra("intent_external_trace", fromPath);

            DLLImplApk.singleton().getProvider()
                    .gameActivity().startActivity(intent);
        } catch (Throwable e) {
            AlLog.e(e.toString());
        }
    }

    /**
     * 修改intent参数并启动
     *
     * @param activity activity
     * @param code     a_code 参数
     */
    public void prepareAndStart(Activity activity, String code) {


        try {
            String data = intent.getStringExtra("data");

            String packageName = PlatformHelper.vendingPackageName();
            // The package is set, and user identity is added, only when a vending package name is
            // configured.
            final boolean explicitTarget = !TextUtils.isEmpty(packageName);
            if (explicitTarget) {
                intent.setPackage(packageName);
            }
            //拼接参数
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);
                // The return info overwrites any existing "sdk_back_info" in the data.
                jsonObject.put("sdk_back_info", new JSONObject().put("pkg", App.packageName()));
                // An existing "user_info" is kept as is, and none is added when the uid is empty.
                if (explicitTarget && jsonObject.optJSONObject("user_info") == null) {
                    if (!TextUtils.isEmpty(ImplOpeProvider.instance().user().uid)) {
                        JSONObject userParam = new JSONObject();
                        userParam.put("uid", ImplOpeProvider.instance().user().uid);
                        userParam.put("a_code", code);
                        jsonObject.put("user_info", userParam);
                    }
                }
                intent.putExtra("data", jsonObject.toString());
            }

            // Put even when fromPath is null.
            intent.putExtra("intent_external_trace", fromPath);

            // Cloud launches also carry the device info and the send time in milliseconds.
            if (ImplOpeProvider.instance().gameInfo().isCloud()) {
                intent.putExtra("from_cloud", true);
                intent.putExtra("device", ImplOpeProvider.instance().gameInfo().deviceInfo());
                intent.putExtra("send_at", System.currentTimeMillis());
            }

            if (explicitTarget) {
                intent.putExtra("uid", ImplOpeProvider.instance().user().uid);
                intent.putExtra("user_nick", ImplOpeProvider.instance().user().nick);

                // The profile extras are skipped when no user profile is available, while uid and
                // nick are still sent.
                if (ImplOpeProvider.instance().userProfile() != null) {
                    intent.putExtra("show_phone", ImplOpeProvider.instance().userProfile().showPhone());
                    intent.putExtra("auth_key", ImplOpeProvider.instance().userProfile().authKey());
                    intent.putExtra("user_icon", ImplOpeProvider.instance().userProfile().userIcon());
                }
            }

            startVendingActivity(activity);
        } catch (Throwable e) {
            // Any failure, including a null intent or malformed data JSON, ends in the generic
            // start-error toast.
            AlLog.e(e, " exception: %s", e.getMessage());
            DLLToast.show(Res.string("thee_ope_impl_vending_app_start_error"));
        }
    }

    public final void startVendingActivity(Activity activity) {

        AlLog.v("Use VendingApp Intent, action=[%s], extra=[%s]", intent.getAction(), intent.getExtras());
        try {
            // When the activity is no longer valid, a toast is shown and nothing is started.
            if (AlChecker.isActivityValid(activity)) {
                activity.startActivity(intent);
                AlContext.Options option = AlContext.options();
                // The enter and exit animations come from the global AlContext options.
                activity.overridePendingTransition(option.startInAnim, option.startOutAnim);
            } else {
                DLLToast.show(Res.string("thee_ope_impl_vending_app_start_error_activity"));
                AlLog.v("page error, retry later");
            }
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
            DLLToast.show(Res.string("thee_ope_impl_vending_app_start_error"));
        }
    }

}
