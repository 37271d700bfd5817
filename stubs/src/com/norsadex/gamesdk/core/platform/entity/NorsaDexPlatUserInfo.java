package com.norsadex.gamesdk.core.platform.entity;

/**
 * Stand-in for the NorsaDex host's platform user: what the channel module fills on login.
 */
public class NorsaDexPlatUserInfo {

    public String userId;
    public String userName;
    public String token;

    @Override
    public String toString() {
        return "NorsaDexPlatUserInfo{userId=" + userId + ", userName=" + userName + ", token=" + token + '}';
    }
}
