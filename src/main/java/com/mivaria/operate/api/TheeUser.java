package com.mivaria.operate.api;

/**
 * The signed-in user as the game sees it.
 */
public class TheeUser {

    private final String account;
    private final String token;

    public TheeUser(String account, String token) {
        this.account = account;
        this.token = token;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "TheeUser{account='" + account + "'}";
    }
}
