/*
 * Starts the silent login in onCreate and passes every activity result, together with the host
 * activity, to the same handler. That handler therefore gets the answer to what it started.
 */
package com.mivaria.operate.account.silent;

import android.content.Intent;
import android.os.Bundle;

import com.mivaria.operate.support.app.AbsFragment;

/**
 * The page of the SDK's screen that runs the silent login through the vending app.
 */
public class AppSilentLoginFragment extends AbsFragment {

    final AppSilentLoginHandler handler = new AppSilentLoginHandler();

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler.startAppSilentLogin(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handler.onSilentLoginResult(getActivity(), requestCode, resultCode, data);
    }
}
