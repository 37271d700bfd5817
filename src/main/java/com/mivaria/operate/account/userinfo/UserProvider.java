package com.mivaria.operate.account.userinfo;

import com.m.channel.XBoxUtils;
import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.account.dialog.LoginEntity;

/**
 * The signed-in user: the platform login and the game account in use, kept in memory and the
 * login also in storage.
 */
public class UserProvider {

    public enum LoginStatus {
        onLogin, onLogout
    }

    private LoginEntity loginEntity;
    private UserInfoEntity userInfo;

    public LoginEntity getLoginEntity() {
        return loginEntity;
    }

    public UserInfoEntity getUserInfo() {
        return userInfo;
    }

    /**
     * The account in use; signed out, an empty one.
     */
    public UserInfoEntity currentUser() {
        return userInfo == null ? new UserInfoEntity("", "") : userInfo;
    }

    public boolean isLoggedIn() {
        return userInfo != null;
    }

    public PlatformUserInfoEntity getPlatformUserInfo() {
        return loginEntity == null ? null : new PlatformUserInfoEntity(loginEntity.uid, loginEntity.nick);
    }

    /**
     * The platform token the page refreshed.
     */
    public void updateToken(String token) {
        if (loginEntity != null) {
            loginEntity.token = token;
        }
    }

    /**
     * Another account of the same platform user becomes the one in use.
     */
    public void switchUser(UserInfoEntity account) {
        userInfo = account;
    }

    public void onLogin(LoginEntity entity) {
        loginEntity = entity;
        userInfo = entity.user;
        StorageUtils.save(StorageUtils.KEY_LOGIN_DATA, XBoxUtils.encode(entity.raw));
    }

    /**
     * The platform token of the stored login, or "" when there is none.
     */
    public String storedToken() {
        String stored = XBoxUtils.decode(StorageUtils.get(StorageUtils.KEY_LOGIN_DATA));
        try {
            return stored == null ? "" : new org.json.JSONObject(stored).optString("token");
        } catch (org.json.JSONException e) {
            return "";
        }
    }

    public void clear() {
        loginEntity = null;
        userInfo = null;
        StorageUtils.save(StorageUtils.KEY_LOGIN_DATA, "");
    }
}
