package com.norsadex.gamesdk.core.module;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.norsadex.gamesdk.core.open.entity.NorsaDexPayInfo;
import com.norsadex.gamesdk.core.open.entity.NorsaDexRoleInfo;
import com.norsadex.gamesdk.core.open.listener.NorsaDexCallback;
import com.norsadex.gamesdk.core.open.listener.NorsaDexExitCallback;
import com.norsadex.gamesdk.core.open.listener.NorsaDexLoginCallback;
import com.norsadex.gamesdk.core.platform.entity.NorsaDexPlatOrderInfo;
import com.norsadex.gamesdk.core.platform.entity.NorsaDexPlatUserInfo;

/**
 * Stand-in for the NorsaDex host's module base: the hooks a channel module overrides. They do
 * nothing of their own.
 */
public abstract class NorsaDexBaseModule {

    public boolean sdkShowAgreement() {
        return false;
    }

    public boolean sdkShowAgeTip() {
        return false;
    }

    public boolean sdkRequestPermission() {
        return false;
    }

    public void sdkInit(Activity context, NorsaDexCallback<String> callback) {
    }

    public void sdkLogin(NorsaDexLoginCallback<NorsaDexPlatUserInfo> callback) {
    }

    public void sdkLogout() {
    }

    public void sdkReportRoleInfo(NorsaDexRoleInfo roleInfo) {
    }

    public void sdkPay(NorsaDexPayInfo payInfo, NorsaDexPlatOrderInfo orderInfo, NorsaDexCallback<String> callback) {
    }

    public void sdkExitGame(NorsaDexExitCallback callback) {
    }

    public void onCreate(Activity context, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public abstract String sdkVersion();
}
