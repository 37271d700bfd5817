package com.mivaria.operate.impl.vending.action;

import com.mivaria.operate.impl.provider.ImplConfigModel;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.App;

public class VendingAppChecker {

    /**
     * The installed vending app is at least the version the config asks for.
     */
    public static boolean isVersionSupported() {
        ImplConfigModel config = ImplOpeProvider.instance().config();
        return App.vendingAppVersionCode() >= (config == null ? 0 : config.vendingMinVersion);
    }
}
