/*
 * Builds POST requests to backend APIs named through ApiProvider.buildUrl, each starting with the
 * common parameters, and hands parsed results to the listener. fetchLoginData and fetchRoleInfo
 * parse as generic JSON and turn the data into a string or a UserInfoEntity, with null data on
 * failure. The calls that carry a token share the post helper, which appends the token field.
 */
package com.mivaria.operate.account.dialog;

import com.mivaria.operate.account.accountslector.AccountsEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.JSONModel;
import com.mivaria.operate.support.network.Request;

/**
 * The account calls to the backend.
 */
public class LoginModel {

    /**
     * Signs in with a code of the given type (1: the vending app's auth code).
     */
    public void login(String type, String code, String source, AlListener<LoginEntity> listener) {
        // Body order: common parameters first, then type, auth_code and source.
        Request.post().api(ApiProvider.buildUrl("user-login"))
                .body(OperateProvider.getInstance().commonParams())
                .body("type", type).body("auth_code", code).body("source", source)
                .execute(LoginEntity.class, listener);
    }

    public void fetchAccounts(String token, AlListener<AccountsEntity> listener) {
        post("user-accounts", token).execute(AccountsEntity.class, listener);
    }

    /**
     * The platform login as the backend keeps it, as JSON text.
     */
    public void fetchLoginData(String token, AlListener<String> listener) {
        // On failure the new AlResult keeps the status of the response but carries null data, so
        // the listener checks success before using the text.
        post("user-loginData", token).execute(JSONModel.class,
                result -> listener.onFinished(new AlResult<>(result, result.success() ? result.data().result.toString() : null)));
    }

    public void fetchRoleInfo(String token, String account, AlListener<UserInfoEntity> listener) {
        post("user-roleInfo", token).body("account", account).execute(JSONModel.class,
                result -> listener.onFinished(new AlResult<>(result, result.success() ? UserInfoEntity.from(result.data().result) : null)));
    }

    /**
     * Used by fetchAccounts, fetchLoginData and fetchRoleInfo. tokenLogin builds the same body
     * inline.
     */
    private static Request post(String api, String token) {
        return Request.post().api(ApiProvider.buildUrl(api)).body(OperateProvider.getInstance().commonParams()).body("token", token);
    }

    /**
     * Signs in again with a stored login token.
     */
    public void tokenLogin(String token, AlListener<LoginEntity> listener) {
        Request.post().api(ApiProvider.buildUrl("user-tokenLogin"))
                .body(OperateProvider.getInstance().commonParams())
                .body("token", token)
                .execute(LoginEntity.class, listener);
    }
}
