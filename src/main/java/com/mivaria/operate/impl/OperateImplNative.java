/*
 * JavaScript bridge, reporting the name gameToolNativeApi, that takes one JSON string and answers
 * with one JSON string. invoke moves each call onto the main thread and blocks the calling thread
 * until the reply is ready. invokeOnMain parses a request of the form {"name", "args",
 * "callbacks"} and dispatches by name to GameTool's clicker, speedup and floater, or to permission
 * and device helpers, then returns the built reply object. Asynchronous operations receive the
 * page's callbacks object together with the host IOperate.Callback given to the constructor. That
 * callback also backs invokeCallBack, which pushes messages to the host.
 */
package com.mivaria.operate.impl;

import android.app.Activity;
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

public class OperateImplNative implements IOperateNative {

    /**
     * The host callback, set once. Asynchronous clicker and speedup calls reply through it, and so
     * does invokeCallBack.
     */
    private final IOperate.Callback mCallback;

    public OperateImplNative(IOperate.Callback callback) {
        mCallback = callback;
    }

    @Override
    public String name() {
        // Fixed bridge name, independent of any instance state.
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
        // A call already on the main thread runs directly. Posting it and then waiting would
        // deadlock, because the main thread would block on a task queued behind itself.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return invokeOnMain(param);
        }
        // The FutureTask carries invokeOnMain's return value, or its exception, back to this
        // waiting thread.
        FutureTask<String> task = new FutureTask<>(() -> invokeOnMain(param));
        AlContext.mainHandler.post(task);
        try {
            // Waits with no timeout, so a busy main thread holds the page's thread for as long as
            // it takes.
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            // An ExecutionException is unwrapped, so the caller sees the original exception
            // wrapped once. An interruption has no cause and is wrapped as itself.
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
        // The activity and floater are read once, before parsing, and are shared by every case
        // below.
        Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
        Floater floater = GameTool.instance().floater();
        try {
            // A param that isn't a JSON object throws JSONException, and the reply is then "{}".
            JSONObject args = new JSONObject(param);
            AlLog.v("[GT-%s] invoke native method: %s", dllVersion, args);
            // object is null when the request has no "args" object. Some cases check for that,
            // while enterPreview and saveScheme pass the null through.
            JSONObject object = args.optJSONObject("args");
            // A missing name gives "", which falls to the default branch.
            String name = args.optString("name");
            JSONObject callbacks = args.optJSONObject("callbacks");
            // conf is null when GameTool has no config; getGameEngine, getSpeedupRate and the
            // speedup flags handle that case.
            GameToolConf conf = GameTool.instance().config() == null ? null : GameTool.instance().config().gameTool();
            switch (name) {
                case "getGameToolSwitch":
                    // Replaces the reply with the switches object instead of adding a "result"
                    // key.
                    jsonObject = GameTool.instance().switches();
                    break;
                case "requestAlertPermission":
                    jsonObject.put("result", Floater.requestAlertPermission(activity));
                    break;
                case "screenCapture":
                    // Without args the capture gets an empty path name.
                    String pathName = "";
                    if (object != null) {
                        pathName = object.optString("pathName");
                    }
                    GameTool.instance().clicker().screenCapture(activity, callbacks, pathName, mCallback);
                    break;
                case "getClickerConfig":
                    GameTool.instance().clicker().getConfig(object, callbacks, mCallback);
                    break;
                case "saveGlobalConfig":
                    GameTool.instance().clicker().saveGlobalConfig(object, callbacks, mCallback);
                    break;
                case "hasAlertPermission":
                    jsonObject.put("result", Floater.hasAlertPermission(activity));
                    break;
                case "isModifyClicker":
                    jsonObject.put("result", GameTool.instance().clicker().isModified());
                    break;
                case "getClickerScheme":
                    // One reply carries three keys: the schemes, the executing id and whether a
                    // screenshot capture is running.
                    jsonObject.put("result", GameTool.instance().clicker().schemes());
                    jsonObject.put("execute", GameTool.instance().clicker().executingId());
                    jsonObject.put("capture", ScreenshotManager.isCapturing());
                    break;
                case "getGameEngine":
                    // Falls back to UNKNOWN when there is no config or no floater section.
                    if (conf != null && conf.floater != null) {
                        jsonObject.put("result", conf.floater.engineType());
                    } else {
                        jsonObject.put("result", FloaterConfig.EngineType.UNKNOWN);
                    }
                    break;
                case "enterClickEdit":
                    GameTool.instance().clicker().enterClickEdit(true);
                    break;
                case "enterRecordEdit":
                    GameTool.instance().clicker().enterRecordEdit(true);
                    break;
                case "enterClickExecute":
                    if (object != null) {
                        GameTool
                                .instance()
                                .clicker()
                                .enterClickExecute(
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
                                .instance()
                                .clicker()
                                .enterRecordExecute(
                                        object.optInt("schemeId"),
                                        object.optBoolean("edit"),
                                        object.optString("eventParams")
                                );
                    }
                    break;
                case "startFloatWindow":
                    // The floater cases dereference it without a null check. Because only
                    // JSONException is caught, a null floater throws out of this method.
                    floater.setEnabled(true);
                    break;
                case "stopFloatWindow":
                    // Stopping disables the window first and then hides it.
                    floater.setEnabled(false);
                    floater.hide();
                    break;
                case "isFloatWindowRunning":
                    // isShowing and isEnabled are separate states: startFloatWindow only enables,
                    // while stopFloatWindow also hides.
                    jsonObject.put("result", floater.isShowing());
                    break;
                case "isFloatWindowEnable":
                    jsonObject.put("result", floater.isEnabled());
                    break;
                case "isExecuting":
                    jsonObject.put("result", GameTool.instance().clicker().isExecuting());
                    break;
                case "clickerStatus":
                    jsonObject.put("result", GameTool.instance().clicker().status());
                    break;
                case "exitClicker":
                    if (object != null) {
                        // The second argument is always false. Without args the call is
                        // exit(false, false, 0).
                        GameTool
                                .instance()
                                .clicker()
                                .exit(object.optBoolean("exit"), false, object.optInt("type"));
                    } else {
                        GameTool.instance().clicker().exit(false, false, 0);
                    }
                    break;
                case "deleteScheme":
                    if (object != null) {
                        // Without args nothing is deleted, and the callbacks are never invoked.
                        GameTool
                                .instance()
                                .clicker()
                                .deleteScheme(object.optInt("schemeId"), callbacks, mCallback);
                    }
                    break;
                case "pauseClicker":
                    GameTool.instance().clicker().pause(activity);
                    break;
                case "isBeforeExecuting":
                    jsonObject.put("result", GameTool.instance().clicker().isBeforeExecuting());
                    break;
                case "getSpeedupRate":
                    if (conf != null) {
                        // Replaces the reply with the rate object; with no config the reply stays
                        // "{}".
                        jsonObject = conf.speedupRate();
                    }
                    break;
                case "enterPreview":
                    GameTool
                            .instance()
                            .clicker()
                            .enterPreview(object);
                    break;
                case "saveScheme":
                    GameTool
                            .instance()
                            .clicker()
                            .saveScheme(object, callbacks, mCallback);
                    break;
                case "exitCapture":
                    GameTool
                            .instance()
                            .clicker()
                            .exitCapture();
                    break;
                case "setSpeedupRate":
                    // Speedup calls take the page callbacks, and their results come back
                    // asynchronously through mCallback rather than in this reply.
                    GameTool
                            .instance()
                            .speedup()
                            .setSpeedupRate(activity, callbacks, object, mCallback);
                    break;
                case "isSpeedupRunning":
                    // Reads conf.speedup without a null check, so a config whose speedup section
                    // is null throws a NullPointerException.
                    jsonObject.put("isSpeedupRunning", conf != null && conf.speedup.running);
                    break;
                case "isSpeedupMinimalMode":
                    jsonObject.put("isSpeedupMinimalMode", conf != null && conf.speedup.minimal);
                    break;
                case "enterSpeedupMinimalMode":
                    GameTool
                            .instance()
                            .speedup()
                            .enterMinimalMode(activity, callbacks, mCallback);
                    break;
                case "exitSpeedupMinimalMode":
                    GameTool
                            .instance()
                            .speedup()
                            .exitMinimalMode(activity, callbacks, mCallback);
                    break;
                case "startSpeedup":
                    GameTool
                            .instance()
                            .speedup()
                            .start(activity, callbacks, object, mCallback);
                    break;
                case "stopSpeedup":
                    GameTool
                            .instance()
                            .speedup()
                            .stop(activity, callbacks, mCallback);
                    break;
                case "isEmulator":
                    EmulatorInfo emulatorInfo = DLLDevice.emulatorInfo();

                    // The same values are written under camelCase and snake_case keys, so pages
                    // reading either naming get them.
                    jsonObject.put("isEmulator", emulatorInfo.isEmulator);
                    jsonObject.put("isArch64", emulatorInfo.isArch64);
                    jsonObject.put("is_emulator", emulatorInfo.isEmulator);
                    jsonObject.put("is_arch64", emulatorInfo.isArch64);
                    jsonObject.put("brand", emulatorInfo.brand);
                    jsonObject.put("display_name", emulatorInfo.displayName);
                    break;
                case "isSchemeSupported":
                    if (object != null) {
                        // The "supported" key is present only when args were given; otherwise the
                        // reply is "{}".
                        jsonObject.put("supported", DLLChecker.isSchemeSupported(object.optString("scheme")));
                    }
                    break;
                default:
                    // 打印日志
                    AlLog.v("[GT] method '%s' not support", name);
                    break;
            }
        } catch (JSONException e) {
            AlLog.e(e, "[GT] method '%s' not support", name());
        }
        // Any key put before an exception is kept, so a failed call can still return a partial
        // reply.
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
            // A null array, passed explicitly, leaves args empty; each element is added to the
            // array in order.
            if(args != null){
                for(Object arg : args ){
                    arr.put(arg);
                }
            }
            invokeCallback.put("args", arr);
            // The callback receives the JSONObject itself, not its string form.
            mCallback.onResult(invokeCallback);
        }catch (Exception e){
            AlLog.e(e, "[GT] invoke callback '%s' failed", methodName);
        }

    }
}
