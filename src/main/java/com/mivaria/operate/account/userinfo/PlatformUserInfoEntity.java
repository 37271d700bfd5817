package com.mivaria.operate.account.userinfo;

/**
 * The platform user behind the game accounts.
 */
public class PlatformUserInfoEntity {

    public final String uid;
    public final String nick;

    public PlatformUserInfoEntity(String uid, String nick) {
        this.uid = uid;
        this.nick = nick;
    }
}
