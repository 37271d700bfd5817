/*
 * Drives a silent login through an external vending app and falls back to the SDK's own silent
 * login. startAppSilentLogin() launches the app's route activity for a result with request code
 * 520. onSilentLoginResult() reads the reply, saves ids and exchanges the auth code through
 * handleAuthResult(). Failure paths go to attemptSilentLogin(), which uses the shared inProgress
 * flag so the fallback starts at most once per launch. finishWithFailure() ends the flow with a
 * BAD result, and cloud games never fall back.
 */
package com.mivaria.operate.account.silent;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.mivaria.operate.account.CloudGameAccountCallback;
import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.action.PlatformHelper;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.LogEvent;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Misc;

import org.json.JSONObject;

class AppSilentLoginHandler {
	//防止重复进入静默登录
	public volatile boolean inProgress;

	public AppSilentLoginHandler() {}

	public void startAppSilentLogin(Fragment fragment) {
		//重置运行标记
		inProgress = false;
		Activity activity = fragment.getActivity();
		OperateProvider provider = OperateProvider.getInstance();
		if (AlChecker.isActivityValid(activity)) {
			try {
				//如果Activity合法
				Intent intent = new Intent("com.ssbq.vending.action.ROUTE");
				// The data extra becomes JSON of the form
				// {"router":"login/silent_auth","params":{"game_key":"..."}}.
				JSONObject params = new JSONObject();
				JSONObject data = new JSONObject();
				params.put("game_key", String.valueOf(provider.config().gameKey));
				data.put("router", "login/silent_auth");
				data.put("params", params);
				intent.putExtra("data", data.toString());
				if (provider.isCloudGame()) {
					intent.putExtra("from_cloud", true);
					intent.putExtra("device", provider.device());
					intent.putExtra("send_at", System.currentTimeMillis());
				}

				//指定目标应用包名
				String packageName = PlatformHelper.vendingPackageName();
				// With no package name the intent stays implicit, so any app that handles the
				// action may receive it.
				if (!TextUtils.isEmpty(packageName)) {
					intent.setPackage(packageName);
				}

				//启动
				AlLog.e("[CLOUD] use intent, %s", Misc.toJSONObject(intent));
				LogEvent.create().put("requestCode", 520).put("intent", Misc.toJSONObject(intent)).send();
				// Launching through the fragment returns the result to it with request code 520,
				// which onSilentLoginResult() checks. The zero transition removes the switch
				// animation.
				fragment.startActivityForResult(intent, 520);
				activity.overridePendingTransition(0, 0);
			} catch (Throwable e) {
				// Any failure while building or starting the intent, including no app that handles
				// it, falls back to silent login.
				attemptSilentLogin(activity);
				AlLog.e(e, " exception: %s", e.getMessage());
			}
		} else {
			finishWithFailure(activity);
			AlLog.e("[CLOUD] Use App Intent, startVendingAppOauth activity invalid");
		}

	}

	public final void proceedSilentLogin(Activity activity) {
		// Both the configured flag and the provider check must pass. The activity is finished
		// before SilentLoginImpl starts.
		if (OperateProvider.getInstance().config().loginOptions.silentLoginEnabled && OperateProvider.getInstance().canSilentLogin()) {
			if (AlChecker.isActivityValid(activity)) {
				activity.finish();
			}

			(new SilentLoginImpl()).start();
		} else {
			finishWithFailure(activity);
		}

	}

	//回退到静默登录，同步锁防止重复执行
	public final synchronized void attemptSilentLogin(Activity activity) {
		// Cloud games end at once with failure instead of falling back. Because the method is
		// synchronized and checks inProgress, repeated failure callbacks start proceedSilentLogin
		// only once.
		if (OperateProvider.getInstance().isCloudGame()) {
			finishWithFailure(activity);
		} else {
			if (inProgress) return;

			inProgress = true;
			proceedSilentLogin(activity);
		}

	}

	public final void reportRefreshFailure(Activity activity, AlResult<Void> result) {
		(new OpeExpReport()).event("login.auth.refresh_token").activity(activity).setCode(result.code()).setMessage(result.message()).put("vending_app_version", App.vendingAppVersionName()).put("stage", "refresh").report();
	}

	//静默登录结果回调
	public void onSilentLoginResult(Activity activity, int requestCode, int resultCode, Intent intent) {
		AlLog.e("[CLOUD] after silent login: requestCode: %s, resultCode: %s, intent: %s", requestCode, resultCode, Misc.toJSONObject(intent));
		//请求码匹配
		if (requestCode == 520) {
			//如果可以正常登录并且返回包含数据
			if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
				// Bundle.getInt returns 0 for a missing key, so a reply without "code" counts as
				// success.
				int code = intent.getExtras().getInt("code");
				if (code == 0) {
					//保存用户信息
					OperateProvider.getInstance().saveIds(intent.getStringExtra("ids"));
				}

				// The client extra is stored for cloud games whatever the code is.
				if (OperateProvider.getInstance().isCloudGame()) {
					//保存客户端信息
					String client = intent.getStringExtra("client");
					OperateProvider.getInstance().getCloudProvider().setClient(client);
				}

				//处理auth-code
				handleAuthResult(activity, code, intent.getStringExtra("auth_code"));
				// finish() runs after handleAuthResult returns, whether or not the presenter has
				// already answered.
				activity.finish();
			} else {
				//否则回退处理
				attemptSilentLogin(activity);
				(new OpeExpReport()).event("login.auth.refresh_token").intent(intent).setCode(resultCode).put("type", "silent").put("vending_app_version", App.vendingAppVersionName()).put("stage", "parse").report();
			}
		}

	}

	public final void handleAuthResult(Activity activity, int code, String authCode) {
		// Code 0 means the app returned an auth code to exchange. Any other code goes straight to
		// the fallback.
		if (code == 0) {
			LoginPresenter presenter = LoginPresenter.create();
			presenter.setCallback((result) -> {
				if (result.success()) {
					Login.get().onResult(result);
					if (OperateProvider.getInstance().isCloudGame()) {
						OperateProvider.getInstance().getCloudProvider().notifyLogin();
						CloudGameAccountCallback.onLogin();
					}
				} else {
					// A failed exchange is reported with stage "refresh" and then falls back to
					// silent login.
					reportRefreshFailure(activity, result);
					attemptSilentLogin(activity);
				}

			});
			presenter.login("1", authCode, "KEY_AUTO_APP_LOGIN_SOURCE");
		} else {
			attemptSilentLogin(activity);
		}

	}

	//登录失败
	//收尾回调
	public final void finishWithFailure(Activity activity) {
		if (AlChecker.isActivityValid(activity)) {
			activity.finish();
		}

		// Login listeners get AlResult.BAD here whether or not the activity could be finished.
		Login.get().onResult(AlResult.BAD);
	}
}
