package com.mivaria.operate.component;

import com.mivaria.operate.support.app.AbsActivity;

/**
 * The SDK's own screen, declared in the manifest.
 */
public class OperateActivity extends AbsActivity {
}
