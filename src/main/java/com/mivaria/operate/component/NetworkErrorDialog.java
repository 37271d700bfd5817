package com.mivaria.operate.component;

import android.app.Activity;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

/**
 * Tells that the network is down, with the builder's buttons.
 */
public class NetworkErrorDialog extends AbsDialog {

    public NetworkErrorDialog(Activity activity, Builder builder) {
        super(activity, builder.cancelable(false), Res.getString(Res.string("thee_network_error_no_connection")));
    }
}
