package com.mivaria.operate.account.dialog;

import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.support.network.ResultModel;

import org.json.JSONObject;

/**
 * The platform login: its token and the game account it signs in to.
 */
public class LoginEntity extends ResultModel {

    public String token;
    public String uid;
    public String nick;
    public UserInfoEntity user;
    /** The login as the backend sent it, kept for the silent login. */
    public String raw;

    public String getToken() {
        return token;
    }

    @Override
    public void parse(JSONObject result) {
        token = result.optString("token");
        uid = result.optString("uid");
        nick = result.optString("nick");
        user = UserInfoEntity.from(result.optJSONObject("user"));
        raw = result.toString();
    }
}
