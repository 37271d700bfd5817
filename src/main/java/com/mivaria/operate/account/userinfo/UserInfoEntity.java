package com.mivaria.operate.account.userinfo;

import org.json.JSONObject;

/**
 * The game account in use: the account, its token and its user id.
 */
public class UserInfoEntity {

    private final String account;
    private final String token;
    private final String uid;

    public UserInfoEntity(String account, String token) {
        this(account, token, account);
    }

    public UserInfoEntity(String account, String token, String uid) {
        this.account = account;
        this.token = token;
        this.uid = uid;
    }

    public static UserInfoEntity from(JSONObject json) {
        return json == null ? null : new UserInfoEntity(json.optString("account"), json.optString("token"), json.optString("uid"));
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }
}
