/*
 * Exposes native actions to the user-center web page through methods annotated for the JavaScript
 * bridge. Most methods hop to the UI thread with activity.runOnUiThread before touching views or
 * dialogs, because bridge calls arrive on another thread. Account actions fetch the account list
 * with the current login token and route every role change through doRoleSwitch. invoke dispatches
 * named JSON calls to coupon and token handlers. The activity, web view and placeholder root given
 * to the constructor are kept for the object's whole life and shared by all callbacks.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.m.channel.XBoxUtils;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.account.accountslector.AccountChangeDialog;
import com.mivaria.operate.account.accountslector.BaseAccountsSelectorDialog;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginModel;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.component.FullscreenImgDialog;
import com.mivaria.operate.coupon.couppop.CouponFloat;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterJsInterface {

    private final Activity activity;
    private final AlWebView alWebView;
    /**
     * Received as placeholderRoot; only hidePlaceholder uses it, to hide the placeholder view.
     */
    private final View rootView;

    public UserCenterJsInterface(Activity activity, AlWebView alWebView, View placeholderRoot) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.rootView = placeholderRoot;
    }

    /**
     * Shared by the account dialog, the alternate-account switch and token refresh, so each path
     * hands its entity to ApiAccount.switchRole in the same way.
     */
    private void doRoleSwitch(UserInfoEntity entity){

        ApiAccount.switchRole(entity);
    }

    @JavascriptInterface
    public void switchAccount(){
        // The report attributes are set before any dialog opens, so events raised during the login
        // flow carry the mine-tab entrance values.
        EventId.EventAttribute.loginEntrance = Res.getString(Res.string("thee_ope_event_id_login_mine_tab"));
        EventId.EventAttribute.accountEntrance = Res.getString(Res.string("thee_ope_event_id_login_account_mine_tab_account"));

        // Closes any selector dialog already open on the current activity so a repeated tap does
        // not stack a second one. The fetch is asynchronous, so the same close is repeated once
        // accounts arrive, just before the new dialog is built.
        BaseAccountsSelectorDialog.closeExisting(OperateProvider.getInstance().currentActivity());
        // The login entity and platform info are captured now and reused inside the callback; the
        // token read here is used both for the fetch and for the dialog.
        LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        PlatformUserInfoEntity platformUserInfoEntity = OperateProvider.getInstance().getUserProvider().getPlatformUserInfo();
        OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount();
        LoginModel loginModel = new LoginModel();
        loginModel.fetchAccounts(loginEntity.getToken(), result -> {
            if (result.success()) {

                BaseAccountsSelectorDialog.closeExisting(OperateProvider.getInstance().currentActivity());
                EventId.EventAttribute.accountChangeEntrance = Res.getString(
                        Res.string("thee_ope_event_id_login_account_mine_tab_account"));

                // The selection callback ignores its argument and switches to whatever UserInfo
                // the provider holds when the callback runs.
                AccountChangeDialog dialog = new AccountChangeDialog(OperateProvider.getInstance().currentActivity(),
                        loginEntity.getToken(), platformUserInfoEntity, result.data(),
                        data -> doRoleSwitch(OperateProvider.getInstance().getUserProvider().getUserInfo()));
                dialog.setReportSource(Res.getString(Res.string("thee_ope_account_report_source_fab")));
                // The handler is flagged as showing before show() and cleared by the dismiss
                // listener, so the flag covers the time the dialog is open.
                OperateProvider.getInstance().getUserCenterHandler().setDialogShowing(true);
                dialog.show();
                dialog.setOnDismissListener(dismissed -> OperateProvider.getInstance().getUserCenterHandler().setDialogShowing(false));

            } else {
                // A failed fetch only shows a toast with the result message; no dialog opens and
                // the flag is not touched.
                ActivityExt.toast(result.message());
            }

        });
    }

    @JavascriptInterface
    public void switchAltAccount(String account) throws JSONException {
        EventId.EventAttribute.accountEntrance = Res.getString(Res.string("thee_ope_event_id_login_account_manager_account"));

        // The JSON is parsed on the bridge thread before anything is queued, so malformed input
        // throws JSONException to the caller and no progress dialog appears.
        final JSONObject js = new JSONObject(account);


        activity.runOnUiThread(() -> {
            // Progress is shown on the UI thread and dismissed at the end of the fetch callback,
            // on both the success and the failure branch.
            ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));

            LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();

            LoginModel loginModel = new LoginModel();
            loginModel.fetchAccounts(loginEntity.getToken(), result -> {
                if (result.success()) {

                    result.data().containDefaultAccountEntity();
                    // The switch uses the account and token from the page's JSON, not from the
                    // fetched list, and a missing key becomes an empty string through optString.
                    // For example, {"account":"a1","token":"t1"} becomes
                    // UserInfoEntity("a1","t1").
                    String account1 = js.optString("account");
                    String token = js.optString("token");

                    UserInfoEntity userInfoEntity = new UserInfoEntity(account1,token);
                    doRoleSwitch(userInfoEntity);

                } else {
                    ActivityExt.toast(result.message());
                }

                progressDialog.dismiss();
            });

        });

    }


    @JavascriptInterface
    public void updatePage(String arg) {
        activity.runOnUiThread(() -> {
            // The raw argument string is passed unchanged to the user-center handler on the UI
            // thread.
            OperateProvider.getInstance().getUserCenterHandler().updatePage(arg);
        });
    }

    @JavascriptInterface
    public String invoke(String object) {
        JSONObject ret = new JSONObject();

        try {
            JSONObject call = new JSONObject(object);
            AlLog.v("[userJs] invoke native method: %s", call);

            // args may be absent, in which case callArgs is null; only refreshToken checks for
            // that, while the coupon cases pass it through as it is.
            JSONObject callArgs = call.optJSONObject("args");

            // A missing name becomes "", which falls through to the default branch.
            String methodName = call.optString("name");

            call.optJSONObject("callbacks");
            switch (methodName) {
                case "addCoupon": {
                    CouponFloat.getInstance().addCoupon(activity, callArgs);
                    break;
                }

                case "openCoupPop": {
                    CouponFloat.getInstance().openCouponPopup(activity, callArgs);
                    break;
                }

                case "refreshToken": {
                    if (callArgs != null) {
                        String token = callArgs.optString("token");
                        AlLog.v("[userJs] invoke refresh token success");
                        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
                        // The new token is stored first; both requests below then use it, one
                        // saving the encoded login data and the other reloading the role.
                        userProvider.updateToken(token);
                        LoginModel loginModel = new LoginModel();
                        loginModel.fetchLoginData(token, result -> {
                            if (result.success()) {
                                StorageUtils.save(StorageUtils.KEY_LOGIN_DATA, XBoxUtils.encode(result.data()));
                            }
                        });
                        // The role is fetched for the account the user provider currently holds.
                        // Success switches to the returned role, and failure goes to
                        // ApiAccount.handleAuthFailure.
                        loginModel.fetchRoleInfo(token, userProvider.getUserInfo().getAccount(), result -> {
                            if(result.success()){
                                UserInfoEntity userInfoEntity = result.data();
                                doRoleSwitch(userInfoEntity);
                            } else {
                                ApiAccount.handleAuthFailure();
                            }
                        });
                    }
                    break;
                }
                default:
                    AlLog.v("[userJs] method not support");
            }

        } catch (JSONException e) {
            AlLog.e(e, "this is a userJs invoke method exception: %s", e.getMessage());
        }


        AlLog.v("[userJs] end invoke method: %s", ret);
        // Nothing is ever put into ret, so the reply is always the string {}.
        return ret.toString();
    }

    @JavascriptInterface
    public void goBack() {
        // Pops the web view's history when it can; on the first page, the whole user-center window
        // is closed instead.
        activity.runOnUiThread(() -> {
            AlLog.v("[FAB] ### can go back?: %s", alWebView.canGoBack());

            if (alWebView.canGoBack()) {
                alWebView.goBack();
            } else {
                UserCenterNewHandler.close(activity);
            }

        });
    }

    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(() -> {
            UserCenterNewHandler.setPlaceholderVisibility(rootView, View.GONE);
        });

    }

    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(() -> {
            // Closes the window at once, with no history check, unlike goBack.
            UserCenterNewHandler.close(activity);
        });
    }

    @JavascriptInterface
    public void openHtmlPage(String data) throws JSONException {
        // Parsed before the UI hop, as in switchAltAccount, so bad JSON throws to the caller. The
        // float window state is forced before the feedback fragment opens, and a missing title,
        // url or orientation becomes an empty string.
        JSONObject d = new JSONObject(data);

        activity.runOnUiThread(() -> {
            OperateProvider.getInstance().getFloatWindowManager().forceShowHideFloatWindow(activity);
            GtFeedbackFragment.show(activity, d.optString("title"), d.optString("url"),
                    d.optString("orientation"));
        });
    }

    @JavascriptInterface
    public void logoutClick() {
        activity.runOnUiThread(() -> {
            // Logout runs only from the positive button, after that dialog is dismissed, and the
            // quit event is reported after the logout call. Cancel only dismisses.
            new ConfirmDialog(activity, new AbsDialog.Builder()
                    .positiveButton(Res.string("thee_ope_uc_action_logout"), (dialog, which) -> {
                        dialog.dismiss();
                        ApiAccount.logout();

                        EventReport.report("minetab_quit");
                    })
                    .title(Res.string("thee_ope_uc_logout_warning_msg"))
                    .negativeButton(Res.string("thee_action_cancel"), (dialog, which) -> dialog.dismiss())

            ).show();
        });
    }

    @JavascriptInterface
    public void openFullscreenImg(String image) {
        activity.runOnUiThread(() -> {
            // The current page URL is passed along with the image argument.
            new FullscreenImgDialog(activity, alWebView.getUrl(), image).show();
        });
    }
}
