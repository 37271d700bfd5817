package com.mivaria.operate.account.onekey.cm;

import com.mivaria.operate.account.onekey.main.LoginImpl;

/**
 * One-key login through the China Mobile gateway.
 */
public class CmLoginImpl extends LoginImpl {

    public CmLoginImpl(String mnc, String appKey) {
        super(mnc, appKey);
    }
}
