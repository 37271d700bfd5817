package com.mivaria.operate.account.onekey.main;

/**
 * A carrier's one-key login: which carrier SDK (by name, e.g. "CmMobile") and the app key.
 */
public abstract class LoginImpl {

    public final String mnc;
    public final String appKey;

    public LoginImpl(String mnc, String appKey) {
        this.mnc = mnc;
        this.appKey = appKey;
    }
}
