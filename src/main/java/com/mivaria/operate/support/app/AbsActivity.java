/*
 * Hosts one fragment per screen. The Launcher packs the fragment class name, arguments, theme and
 * orientation into the intent's extras. onCreate reads them back: it applies the theme before
 * super.onCreate and the orientation after it, then adds the fragment to the content view with all
 * extras as its arguments. An AbsFragment gets the back key and finish first. The fade flag is
 * applied both on start and on finish.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * The SDK's screen: it shows the fragment its launcher names, with the launcher's arguments,
 * theme and orientation.
 */
public abstract class AbsActivity extends FragmentActivity {

    public static final String KEY_FRAGMENT = "AbsActivity.KEY_FRAGMENT";
    public static final String KEY_THEME = "AbsActivity.KEY_THEME";
    public static final String KEY_SCREEN_ORIENTATION = "AbsActivity.KEY_SCREEN_ORIENTATION";

    public Fragment fragment;

    public static Launcher Launcher(Activity activity, Class<? extends AbsActivity> activityClass) {
        return new Launcher(activity, activityClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Missing extras become an empty bundle, so the reads below return their defaults.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        // Theme 0 means none was set; the theme must be applied before super.onCreate, which
        // builds the window.
        if (extras.getInt(KEY_THEME) != 0) {
            setTheme(extras.getInt(KEY_THEME));
        }
        super.onCreate(savedInstanceState);
        // containsKey is used instead of a 0 check because 0 is itself a valid orientation
        // (landscape).
        if (extras.containsKey(KEY_SCREEN_ORIENTATION)) {
            setRequestedOrientation(extras.getInt(KEY_SCREEN_ORIENTATION));
        }
        String fragmentName = extras.getString(KEY_FRAGMENT);
        if (fragmentName == null) {
            // There is nothing to show without a fragment name, so the screen closes at once.
            finish();
            return;
        }
        // A recreated screen keeps the page that the fragment manager restored.
        fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment == null) {
            // Every extra, including the keys above, becomes the fragment's arguments;
            // HtmlFragment reads its url and options from them.
            fragment = Fragment.instantiate(this, fragmentName, extras);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment instanceof AbsFragment && ((AbsFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // The page gets its finish hook before the activity finishes.
        if (fragment instanceof AbsFragment) {
            ((AbsFragment) fragment).onActivityFinish();
        }
        super.finish();
        // overridePendingTransition takes effect only right after finish, so the close animation
        // is chosen here.
        transition(this, getIntent().getBooleanExtra(HtmlFragment.KEY_USE_TRANSITION, false));
    }

    /**
     * Opening or closing the screen animates with the platform's fade when the page asks for it.
     */
    static void transition(Activity activity, boolean animate) {
        // An animation id of 0 means no animation.
        activity.overridePendingTransition(animate ? android.R.anim.fade_in : 0, animate ? android.R.anim.fade_out : 0);
    }

    public static class Launcher {

        private final Activity activity;
        private final Intent intent;
        private final Bundle args = new Bundle();

        public Launcher(Activity activity, Class<? extends AbsActivity> activityClass) {
            this.activity = activity;
            this.intent = new Intent(activity, activityClass);
        }

        public Launcher fragment(Class<? extends Fragment> fragmentClass) {
            args.putString(KEY_FRAGMENT, fragmentClass.getName());
            return this;
        }

        public Launcher arg(String key, int value) {
            args.putInt(key, value);
            return this;
        }

        public Launcher arg(String key, boolean value) {
            args.putBoolean(key, value);
            return this;
        }

        public Launcher arg(String key, String value) {
            args.putString(key, value);
            return this;
        }

        /**
         * Copies the bundle's entries; keys it shares with earlier calls overwrite them.
         */
        public Launcher args(Bundle bundle) {
            args.putAll(bundle);
            return this;
        }

        public Launcher theme(int theme) {
            return arg(KEY_THEME, theme);
        }

        public Launcher orientation(int orientation) {
            return arg(KEY_SCREEN_ORIENTATION, orientation);
        }

        public void start() {
            // The collected args become the intent's extras, which AbsActivity.onCreate reads.
            intent.putExtras(args);
            activity.startActivity(intent);
            // Called right after startActivity so the opening animation applies to this launch.
            transition(activity, args.getBoolean(HtmlFragment.KEY_USE_TRANSITION));
        }
    }
}
