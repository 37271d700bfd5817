/*
 * Resolves a JSON set of ids for the host app and persists it through SdkPreference with an
 * update_at timestamp appended. init picks the source: it keeps the persisted copy only when that
 * copy exists, carries update_at and is not older than the installed APK, and otherwise calls
 * fetchIds. fetchIds first binds the vending app's ids service. If the bind fails, or the service
 * returns nothing usable, a MSG_READ_IDS message makes the main-thread handler read the ids
 * embedded in the APK instead. Every path writes the shared ids field, which getIdsMap turns into
 * a map without the timestamp.
 */
package com.mivaria.operate.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.m.channel.XBoxUtils;
import com.m.channel.reader.ChannelReader;
import com.ssbq.vending.m.services.IIdsBinder;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.persist.SdkPreference;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class VendingIdsProvider {

    public static final String KEY_VENDING_IDS = "VendingIdsProvider.KEY_VENDING_IDS";
    /**
     * 售卖应用 ids aidl 服务 action
     */
    public static final String SERVICE_ACTION = "com.ssbq.vending.ids.service";
    /**
     * 空字符串
     */
    public static final String EMPTY_STRING = "";

    /**
     * Message code posted by fetchIds and handleIds to ask the handler for the APK fallback read.
     */
    public static final int MSG_READ_IDS = 1;
    /**
     * 从 apk 里面读取 ids 时 {@link ChannelReader} 使用的 key
     */
    public static final int CHANNEL_KEY = 864550911;
    /**
     * Ids 更新时间
     */
    public static final String UPDATE_AT_KEY = "update_at";

    /**
     * Current ids JSON, or the empty string when none could be obtained. It is written by init,
     * saveIds, the handler and handleIds, and read by getIdsMap.
     */
    public String ids;
    /** Installed apk file, the ids are embedded in it */
    public File apkFile;
    /**
     * Holds the first non-empty APK read, so later readIdsFromApk calls return it without opening
     * the file again.
     */
    public String cachedIds;
    /**
     * Set while a bind is pending; onServiceConnected unbinds it and clears it back to null.
     */
    public IdsServiceConnection serviceConnection;

    /**
     * Bound to the main looper, so the APK fallback read and the ids update run on the main thread
     * no matter which thread posts the message.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_READ_IDS) {
                AlLog.v("[IDS] request read ids from apk: %s", apkFile);
                String idsString = readIdsFromApk();
                if (!TextUtils.isEmpty(idsString) &&
                        idsString.endsWith("}")) {
                    // The timestamp is added by replacing the closing brace, so {"a":"1"} at time
                    // 123 becomes {"a":"1", "update_at":"123"}. init later compares that number
                    // with the APK's lastModified.
                    ids = idsString.replaceFirst("\\}$", String.format(", \"%s\":\"%s\"}", UPDATE_AT_KEY, System.currentTimeMillis()));

                    SdkPreference.set(KEY_VENDING_IDS, ids);
                } else {
                    // Content without a trailing brace is dropped: ids becomes empty and nothing
                    // is persisted.
                    ids = EMPTY_STRING;
                }
            }
            // Returning false lets the Handler also run its own handleMessage after this callback.
            return false;
        }
    });

    public VendingIdsProvider() {
    }

    /**
     * 返回所有的 Ids
     *
     * @return Map
     */
    public Map<String, String> getIdsMap() {
        Map<String, String> out = new HashMap<>();
        // Empty ids, or text that fails to parse as JSON, gives an empty map rather than an
        // exception.
        if (!TextUtils.isEmpty(ids)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(ids);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // update_at is bookkeeping added by this class and is never returned as an id.
                    // Every value is read back as a string through optString.
                    if (!UPDATE_AT_KEY.equals(key)) {
                        String value = jsonObject.optString(key);
                        out.put(key, value);
                    }
                }
            } catch (JSONException ignore) {
            }
        }
        return out;
    }

    /**
     * 从 apk 中读取 ids，读取结果会被缓存
     */
    public String readIdsFromApk() {
        // Only a non-empty cache short-circuits, so an empty or failed read is tried again on the
        // next call.
        if (!TextUtils.isEmpty(cachedIds)) {
            return cachedIds;
        }
        String result = null;
        if (apkFile != null) {
            // The same CHANNEL_KEY is given both to the reader's constructor and to read.
            ChannelReader reader = new ChannelReader(apkFile, CHANNEL_KEY);
            byte[] bytes = reader.read(CHANNEL_KEY);
            if (bytes != null && bytes.length > 0) {
                String raw = new String(bytes);
                AlLog.v("[IDS] read raw ids string from apk: %s", raw);
                // The bytes become a string in the platform default charset and pass through
                // XBoxUtils.decode before use.
                result = XBoxUtils.decode(raw);
            }
            // When apkFile is null, the cache is left untouched and null is returned.
            cachedIds = result;
        }
        return result;
    }

    public void init() {
        ApplicationInfo applicationInfo = App.applicationInfo();
        // apkFile stays null when there is no application info. In that case the APK fallback
        // yields nothing and the staleness check below is skipped.
        apkFile = applicationInfo != null ? new File(applicationInfo.sourceDir) : null;
        String idsString = SdkPreference.get(KEY_VENDING_IDS, EMPTY_STRING);
        if (TextUtils.isEmpty(idsString)) {
            fetchIds();
        } else {
            AlLog.v("[IDS] read persisted ids: %s", idsString);
            ids = idsString;
            // A persisted entry without update_at cannot be checked for staleness, so it is
            // fetched again. Meanwhile ids keeps the old value until the fetch replaces or clears
            // it.
            if (!ids.contains(UPDATE_AT_KEY)) {
                AlLog.v("[IDS] ids should update, so read and cover it...");
                fetchIds();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(idsString);
                    String updateAtStr = jsonObject.optString(UPDATE_AT_KEY);
                    long updateAt = Long.parseLong(updateAtStr);
                    AlLog.v("[IDS] mApkSource.lastModified() > updateAt?: %s, %s"
                            , apkFile == null ? null : apkFile.lastModified(), updateAt);
                    if (apkFile != null &&
                            apkFile.lastModified() > updateAt) {
                        AlLog.v("[IDS] apk newer than persist id, so read and cover it: %s, %s", apkFile, updateAt);
                        fetchIds();
                    }
                } catch (JSONException e) {
                    AlLog.wtf(e, "[IDS] Illegal ids, not json: %s", idsString);
                }
            }
        }
    }

    /**
     * 更新最近一次的 Ids
     *
     * @param idsJsonStr json string
     */
    public void saveIds(String idsJsonStr) {
        // Unlike handleIds, an unusable string is ignored here: the current ids stay in place and
        // there is no fallback to the APK.
        if (!TextUtils.isEmpty(idsJsonStr) && idsJsonStr.endsWith("}")) {
            ids = idsJsonStr.replaceFirst("\\}$", String.format(", \"%s\":\"%s\"}", UPDATE_AT_KEY, System.currentTimeMillis()));

            AlLog.v("[IDS] update ids from intent: %s", ids);
            SdkPreference.set(KEY_VENDING_IDS, ids);
        }
    }

    public final void fetchIds() {
        // A successful bind only means the request was accepted. The ids arrive later in
        // onServiceConnected, so ids keeps its previous value until then.
        boolean bindService = bindVendingService();
        if (!bindService) {
            // Cleared before the read is posted, so readers see empty ids rather than stale ones
            // until the handler runs.
            this.ids = EMPTY_STRING;
            handler.obtainMessage(MSG_READ_IDS).sendToTarget();
        }
    }

    /**
     * 绑定售卖应用的 ids 服务
     * <p>
     *
     * @return 绑定失败返回 false, 如果返回 false
     * 会在 {@code handler} 里面去解析 APK
     */
    public final boolean bindVendingService() {
        // Without the vending app there is nothing to bind, so the caller goes straight to the APK
        // fallback.
        if (!AlChecker.isVendingAppInstalled()) {
            return false;
        }
        // Binding to remote service must use explicit intent
        serviceConnection = new IdsServiceConnection();
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage("com.ssbq.vending");
        try {
            boolean bind = AlContext.appContext()
                    .bindService(intent, serviceConnection
                            , Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
            AlLog.wtf("[IDS] Bind vendingIds service ok: %s", bind);
            return bind;
        } catch (Exception e) {
            // Any exception from bindService counts as a failed bind, so fetchIds falls back to
            // the APK.
            AlLog.wtf("[IDS] Bind vendingIds service exception: %s", e.getMessage());
        }
        return false;
    }

    /**
     * Single-use connection: it reads the ids once and then unbinds itself.
     */
    public class IdsServiceConnection implements ServiceConnection {

        private IdsServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The remote call can throw. Any exception is sent to handleIds as an empty
                // string, which triggers the APK fallback.
                String ids = IIdsBinder.Stub.asInterface(service).getIds();
                AlLog.v("[IDS] Read ids from remote service success: %s", ids);
                handleIds(ids);
            } catch (Exception e) {
                AlLog.wtf(e, "[IDS] Read ids from remote service failed: %s", e.getMessage());
                handleIds(EMPTY_STRING);
            } finally {
                // Unbinding in finally releases the binding on both success and failure. The null
                // check and reset prevent a second unbind of the same connection.
                try {
                    if (serviceConnection != null) {
                        AlContext.appContext().unbindService(serviceConnection);
                        serviceConnection = null;
                    }
                } catch (Exception e) {
                    AlLog.v("[IDS] Unbind ids service failed: %s", e.getMessage());
                }
            }
        }

        /**
         * Applies the same closing-brace timestamp rewrite as the handler. Anything unusable
         * clears ids and posts the APK fallback read.
         */
        public final void handleIds(String ids) {
            if (!TextUtils.isEmpty(ids) && ids.endsWith("}")) {
                VendingIdsProvider.this.ids = ids.replaceFirst("\\}$", String.format(", \"%s\":\"%s\"}", UPDATE_AT_KEY, System.currentTimeMillis()));
                SdkPreference.set(KEY_VENDING_IDS, VendingIdsProvider.this.ids);
            } else {
                VendingIdsProvider.this.ids = EMPTY_STRING;
                handler.obtainMessage(MSG_READ_IDS).sendToTarget();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
