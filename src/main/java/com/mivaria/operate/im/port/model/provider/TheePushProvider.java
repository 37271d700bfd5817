/*
 * A content provider kept for a side effect: any query starts DeliverService in the provider's
 * process and returns no cursor. Every other operation does nothing and returns null or 0.
 */
package com.mivaria.operate.im.port.model.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.mivaria.operate.im.port.control.service.DeliverService;
import com.mivaria.operate.im.port.model.remote.ServiceHelper;

/**
 * The daemon's provider: asked by the host, it starts the delivery service in its process.
 */
public class TheePushProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returns true so the provider counts as loaded; it needs no setup.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // ServiceLauncher.wakeProvider queries this provider. Android brings up the provider's
        // process to answer, and this call then starts the daemon service there.
        ServiceHelper.startServiceFromProvider(getContext(), DeliverService.class);
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
