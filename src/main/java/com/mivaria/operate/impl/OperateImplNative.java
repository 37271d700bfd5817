package com.mivaria.operate.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.clicker.ScreenshotManager;
import com.mivaria.operate.impl.floater.Floater;
import com.mivaria.operate.impl.floater.FloaterConfig;
import com.mivaria.operate.impl.provider.GameToolConf;
import com.mivaria.operate.impl.support.DLLChecker;
import com.mivaria.operate.impl.support.DLLDevice;
import com.mivaria.operate.impl.support.EmulatorInfo;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * JavaScript bridge registered under name(). Each call passes JSON such as {"name":...,
 * "args":{...}, "callbacks":{...}} and gets a JSON object string back.
 */
public class OperateImplNative implements IOperateNative {

    private final IOperate.Callback mCallback;

    public OperateImplNative(IOperate.Callback callback) {
        mCallback = callback;
    }

    @Override
    public String name() {
        return "gameToolNativeApi";
    }

    /**
     * Android runs JavascriptInterface methods on a WebView background thread, not the main
     * thread: the call runs on the main thread, where the views it reaches live, and the page's
     * thread waits for the reply.
     */
    @JavascriptInterface
    @Override
    public String invoke(String param) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return invokeOnMain(param);
        }
        FutureTask<String> task = new FutureTask<>(() -> invokeOnMain(param));
        AlContext.mainHandler.post(task);
        try {
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
        }
    }

    /**
     * Only JSONException is caught, and then the reply is whatever was filled in before it, often
     * "{}".
     */
    public String invokeOnMain(String param) {
        // 定义返回对象并返回
        String dllVersion = DLLImplApk.singleton().getVersionSymbol();
        JSONObject jsonObject = new JSONObject();
        Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
        Floater floater = GameTool.i().c();
        try {
            JSONObject args = new JSONObject(param);
            AlLog.v("[GT-%s] invoke native method: %s", dllVersion, args);
            // "args" and "callbacks" are optional, and optJSONObject returns null when they are
            // absent, so the cases that read object check it first.
            JSONObject object = args.optJSONObject("args");
            String name = args.optString("name");
            JSONObject callbacks = args.optJSONObject("callbacks");
            GameToolConf conf = GameTool.i().h() == null ? null : GameTool.i().h().a();
            switch (name) {
                case "getGameToolSwitch":
                    // Replaces the reply object instead of adding to it. getSpeedupRate does the
                    // same.
                    jsonObject = GameTool.i().d();
                    break;
                case "requestAlertPermission":
                    jsonObject.put("result", Floater.c((Context) activity));
                    break;
                case "screenCapture":
                    String pathName = "";
                    // pathName stays "" when there are no args. optString also gives "" for a
                    // missing key.
                    if (object != null) {
                        pathName = object.optString("pathName");
                    }
                    GameTool.i().a().a(activity, callbacks, pathName, mCallback);
                    break;
                case "getClickerConfig":
                    GameTool.i().a().a(object, callbacks, mCallback);
                    break;
                case "saveGlobalConfig":
                    GameTool.i().a().b(object, callbacks, mCallback);
                    break;
                case "hasAlertPermission":
                    jsonObject.put("result", Floater.a((Context) activity));
                    break;
                case "isModifyClicker":
                    jsonObject.put("result", GameTool.i().a().q());
                    break;
                case "getClickerScheme":
                    jsonObject.put("result", GameTool.i().a().l());
                    jsonObject.put("execute", GameTool.i().a().k());
                    jsonObject.put("capture", ScreenshotManager.b());
                    break;
                case "getGameEngine":
                    if (conf != null && conf.b != null) {
                        jsonObject.put("result", conf.b.a());
                    } else {
                        // Reports UNKNOWN when the tool config or its engine entry is missing.
                        jsonObject.put("result", FloaterConfig.EngineType.UNKNOWN);
                    }
                    break;
                case "enterClickEdit":
                    GameTool.i().a().a(true);
                    break;
                case "enterRecordEdit":
                    GameTool.i().a().b(true);
                    break;
                case "enterClickExecute":
                    if (object != null) {
                        // The second argument is the negation of "edit", so a missing "edit"
                        // (false from optBoolean) passes true. enterRecordExecute passes "edit"
                        // unchanged.
                        GameTool
                                .i()
                                .a()
                                .a(
                                        object.optInt("schemeId"),
                                        !object.optBoolean("edit"),
                                        true,
                                        object.optString("eventParams")
                                );
                    }
                    break;
                case "enterRecordExecute":
                    if (object != null) {
                        GameTool
                                .i()
                                .a()
                                .a(
                                        object.optInt("schemeId"),
                                        object.optBoolean("edit"),
                                        object.optString("eventParams")
                                );
                    }
                    break;
                case "startFloatWindow":
                    floater.b(true);
                    break;
                case "stopFloatWindow":
                    // Stopping disables the window first and then calls floater.a().
                    floater.b(false);
                    floater.a();
                    break;
                case "isFloatWindowRunning":
                    jsonObject.put("result", floater.d());
                    break;
                case "isFloatWindowEnable":
                    jsonObject.put("result", floater.c());
                    break;
                case "isExecuting":
                    jsonObject.put("result", GameTool.i().a().o());
                    break;
                case "clickerStatus":
                    jsonObject.put("result", GameTool.i().a().m());
                    break;
                case "exitClicker":
                    if (object != null) {
                        GameTool
                                .i()
                                .a()
                                .a(object.optBoolean("exit"), false, object.optInt("type"));
                    } else {
                        // Without args the call uses false, false and 0, the same values
                        // optBoolean and optInt give for missing keys.
                        GameTool.i().a().a(false, false, 0);
                    }
                    break;
                case "deleteScheme":
                    if (object != null) {
                        GameTool
                                .i()
                                .a()
                                .a(object.optInt("schemeId"), callbacks, mCallback);
                    }
                    break;
                case "pauseClicker":
                    GameTool.i().a().a(activity);
                    break;
                case "isBeforeExecuting":
                    jsonObject.put("result", GameTool.i().a().a());
                    break;
                case "getSpeedupRate":
                    if (conf != null) {
                        jsonObject = conf.a();
                    }
                    break;
                case "enterPreview":
                    GameTool
                            .i()
                            .a()
                            .a(object);
                    break;
                case "saveScheme":
                    GameTool
                            .i()
                            .a()
                            .c(object, callbacks, mCallback);
                    break;
                case "exitCapture":
                    GameTool
                            .i()
                            .a()
                            .h();
                    break;
                case "setSpeedupRate":
                    GameTool
                            .i()
                            .j()
                            .a(activity, callbacks, object, mCallback);
                    break;
                case "isSpeedupRunning":
                    jsonObject.put("isSpeedupRunning", conf != null && conf.c.d);
                    break;
                case "isSpeedupMinimalMode":
                    jsonObject.put("isSpeedupMinimalMode", conf != null && conf.c.e);
                    break;
                case "enterSpeedupMinimalMode":
                    GameTool
                            .i()
                            .j()
                            .a(activity, callbacks, mCallback);
                    break;
                case "exitSpeedupMinimalMode":
                    GameTool
                            .i()
                            .j()
                            .b(activity, callbacks, mCallback);
                    break;
                case "startSpeedup":
                    GameTool
                            .i()
                            .j()
                            .b(activity, callbacks, object, mCallback);
                    break;
                case "stopSpeedup":
                    GameTool
                            .i()
                            .j()
                            .c(activity, callbacks, mCallback);
                    break;
                case "isEmulator":
                    EmulatorInfo emulatorInfo = DLLDevice.a();

                    // Each flag is written under both a camelCase key and a snake_case key with
                    // the same value, so callers using either spelling get it.
                    jsonObject.put("isEmulator", emulatorInfo.b);
                    jsonObject.put("isArch64", emulatorInfo.a);
                    jsonObject.put("is_emulator", emulatorInfo.b);
                    jsonObject.put("is_arch64", emulatorInfo.a);
                    jsonObject.put("brand", emulatorInfo.d);
                    jsonObject.put("display_name", emulatorInfo.e);
                    break;
                case "isSchemeSupported":
                    if (object != null) {
                        // Without args the reply has no "supported" key and is "{}".
                        jsonObject.put("supported", DLLChecker.a(object.optString("scheme")));
                    }
                    break;
                default:
                    // 打印日志
                    AlLog.v("[GT] method '%s' not support", name);
                    break;
            }
        } catch (JSONException e) {
            // The log shows name(), the bridge name, not the requested method.
            AlLog.e(e, "[GT] method '%s' not support", name());
        }
        String result = jsonObject.toString();
        AlLog.v("[GT-%s] end invoke method: %s", dllVersion, result);
        return result;
    }

    /**
     * Sends {"methodName": ..., "args": [...]} to the host callback. A null args gives an empty
     * array, and any exception, including one from the callback, is logged.
     */
    public void  invokeCallBack(String methodName,Object... args){
        try {
            JSONObject invokeCallback = new JSONObject();
            invokeCallback.put("methodName", methodName);
            JSONArray arr = new JSONArray();
            if(args != null){
                for(Object arg : args ){
                    arr.put(arg);
                }
            }
            invokeCallback.put("args", arr);
            mCallback.onResult(invokeCallback);
        }catch (Exception e){
            AlLog.e(e, "[GT] invoke callback '%s' failed", methodName);
        }

    }
}
