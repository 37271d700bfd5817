/*
 * Runs as a view-less fragment that opens the system image picker when first created. It hands the
 * picked images, as the JSON string built by MediaHandler, to the static chosenListener.
 * onActivityResult dismisses the fragment on both success and cancel. The listener must be set
 * before the result arrives, or the result is dropped.
 */
package com.mivaria.operate.component.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.app.AbsFragment;

import java.util.List;

/**
 * 选择图片，结果以 JSON 字符串回调
 */

public class MediaChooser extends AbsFragment {

    public static final int REQUEST_CHOOSE_MEDIA = 2;
    public static final String maxNumKey = "MediaChooser.KEY_MAX_NUM_CHOSEN";

    /**
     * Static, so only one request can be pending. It is cleared after a delivery or a cancel, so it
     * fires at most once per pick.
     */
    public static OnChosenListener chosenListener;

    public interface OnChosenListener {
        void onMediaChosen(String result);
    }

    /**
     * Returns the first resolving activity whose package contains "gallery" or is the documents
     * UI. A null result, including when nothing resolves, leaves the choice to the system chooser.
     */
    public final String findGalleryPackage(Intent intent) {
        Context context = getActivity();
        if (context != null) {
            List<ResolveInfo> appList = context.getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo info : appList) {
                String packageName = info.activityInfo.packageName;
                if (packageName.contains("gallery") || "com.android.documentsui".equals(packageName)) {
                    return packageName;
                }
            }
        }
        return null;
    }

    public void chooseMedia() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Multiple selection is requested; the count actually kept is limited later by maxNum and
        // MediaHandler's cap.
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String packageName = findGalleryPackage(intent);
        AlLog.v("[Fab] choose media browser: %s", packageName);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        Intent chooser = Intent.createChooser(intent, "Choose Pictures");
        startActivityForResult(chooser, REQUEST_CHOOSE_MEDIA);
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    /**
     * No layout and a null view: the fragment exists only to start the picker and receive its
     * result.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes only reach the superclass.
        if (requestCode == REQUEST_CHOOSE_MEDIA) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = getArguments();
                // Without arguments or the key, a single image is kept.
                int maxNum = 1;
                if (extras != null) {
                    maxNum = extras.getInt(maxNumKey, maxNum);
                }
                // Dismissed before the listener runs and cleared after it, so a second result
                // finds no listener.
                dismiss();
                if (chosenListener != null) {
                    chosenListener.onMediaChosen(MediaHandler.buildResultJson(data, maxNum));
                    chosenListener = null;
                }
            } else {
                dismiss();
                chosenListener = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The picker opens as soon as the fragment is first created; a restored one awaits the open picker.
        if (savedInstanceState == null) {
            chooseMedia();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved state tells a restored fragment that its picker is already open.
        outState.putBoolean("MediaChooser.KEY_PICKING", true);
    }

    @Override
    public void onDetachSafely() {

    }
}
