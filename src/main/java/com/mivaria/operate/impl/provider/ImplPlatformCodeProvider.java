package com.mivaria.operate.impl.provider;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.JSONModel;
import com.mivaria.operate.support.network.Request;

/**
 * A one-time code from the backend that lets the vending app sign in as the game's user.
 */
public class ImplPlatformCodeProvider {

    public static void requestCode(AlListener<String> listener) {
        Request.post().api(ImplApiProvider.url("user-platformCode")).body(ImplOpeProvider.instance().api().params())
                .body("token", OperateProvider.getInstance().getUserProvider().currentUser().getToken())
                .execute(JSONModel.class, result -> listener.onFinished(new AlResult<>(result, result.success() ? result.data().result.optString("code") : "")));
    }
}
