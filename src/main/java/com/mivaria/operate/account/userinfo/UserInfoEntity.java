package com.mivaria.operate.account.userinfo;

import com.mivaria.operate.provider.OperateProvider;

import org.json.JSONObject;

/**
 * The game account in use: the account, its token and its user id.
 */
public class UserInfoEntity {

    private final String account;
    private final String token;
    private final String uid;

    /**
     * An account of the signed-in platform user: it carries that user's uid ("" when signed out).
     */
    public UserInfoEntity(String account, String token) {
        this(account, token, platformUid());
    }

    private static String platformUid() {
        PlatformUserInfoEntity platformUser = OperateProvider.getInstance().getUserProvider().getPlatformUserInfo();
        return platformUser == null ? "" : platformUser.uid;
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
