package com.mivaria.operate.cloud;

import android.content.Intent;

import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.JSONModel;
import com.mivaria.operate.support.network.Request;

import org.json.JSONObject;

/**
 * The cloud game side: the config, and the cloud client the game streams through (its package,
 * as the vending app names it), told of what happens.
 */
public class CloudProvider {

    public static final String ACTION_CLOUD_MESSAGE = "com.ssbq.cloud.action.GAME_MESSAGE";

    private String client;

    public CloudConfig getConfig() {
        ConfigModel config = OperateProvider.getInstance().config();
        return config == null ? null : config.cloud;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    /**
     * Tells the cloud client who signed in.
     */
    public void notifyLogin() {
        UserInfoEntity user = OperateProvider.getInstance().getUserProvider().getUserInfo();
        Intent intent = new Intent(ACTION_CLOUD_MESSAGE).putExtra("action", "login")
                .putExtra("account", user.getAccount()).putExtra("token", user.getToken());
        send(intent);
    }

    /**
     * Asks the backend to have the cloud client pay; its answer holds the channel's result.
     */
    public void pay(CloudCallParams params, AlListener<JSONObject> listener) {
        UserInfoEntity user = OperateProvider.getInstance().getUserProvider().getUserInfo();
        Request.post().api(ApiProvider.buildUrl("cloud-pay"))
                .body(OperateProvider.getInstance().commonParams())
                .body("client", client).body("params", params.toString())
                .body("token", user == null ? "" : user.getToken())
                .execute(JSONModel.class, result -> listener.onFinished(new AlResult<>(result, result.success() ? result.data().result : null)));
    }

    void send(Intent intent) {
        if (client != null && !client.isEmpty()) {
            intent.setPackage(client);
        }
        AlLog.v("[CLOUD] to client %s: %s", client, intent.getExtras());
        AlContext.appContext().sendBroadcast(intent);
    }
}
