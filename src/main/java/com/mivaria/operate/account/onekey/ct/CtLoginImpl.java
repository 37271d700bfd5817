package com.mivaria.operate.account.onekey.ct;

import com.mivaria.operate.account.onekey.main.LoginImpl;

/**
 * One-key login through the China Telecom gateway.
 */
public class CtLoginImpl extends LoginImpl {

    public CtLoginImpl(String mnc, String appKey) {
        super(mnc, appKey);
    }
}
