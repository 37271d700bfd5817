/*
 * Base page for AbsActivity. It inflates the layout from getLayoutId into rootView, finds views
 * within it, and exposes back and finish hooks that AbsActivity calls; dismiss finishes the
 * hosting activity.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.support.AlLog;

/**
 * A page of the SDK's screen; dismissing it closes the screen.
 */
public abstract class AbsFragment extends Fragment {

    public View rootView;

    public abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout id of 0 gives a page with no view.
        rootView = getLayoutId() == 0 ? null : inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    /**
     * True when the page took the back key.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onActivityFinish() {
    }

    public void onDetachSafely() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // An exception from the subclass hook is logged, so detaching still completes.
        try {
            onDetachSafely();
        } catch (Exception e) {
            AlLog.e(e, "detach %s failed", this);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        // Null before onCreateView or for a page without a layout; the cast is unchecked, so a
        // wrong type fails at the caller's assignment.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    public void dismiss() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
