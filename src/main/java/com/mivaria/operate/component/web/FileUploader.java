/*
 * Starts a file upload on the shared executor and, for each request, adds two client headers that
 * identify the caller. upload wraps its arguments in an UploadTask and hands it off, so it returns
 * before the transfer runs. The task reads the current user's uid only when its headers are set on
 * the connection, and pairs it with the client id and secret it was built with.
 */
package com.mivaria.operate.component.web;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.security.Sign;

import java.net.HttpURLConnection;

public class FileUploader extends AbsFileUploader {

    public void upload(final String url,
                       final String filePath,
                       final String clientId,
                       final String clientSecret,
                       final Listener listener) {

        // The second placeholder receives a fixed mask, so the client secret is not written to the
        // log.
        AlLog.v("******* prepare upload file: %s, %s, %s, %s", clientId, "***", url, filePath);
        AlContext.executor().execute(new UploadTask(url, filePath, clientId, clientSecret, listener));
    }

    public static class UploadTask extends AbsUploadTask {

        public final String clientId;
        public final String clientSecret;

        public UploadTask(String url,
                          String filePath,
                          String clientId,
                          String clientSecret,
                          Listener listener) {

            super(url, filePath, listener);

            this.clientId = clientId;
            this.clientSecret = clientSecret;
            // channel is an inherited field, filled from the provider's config settings when the
            // task is constructed.
            this.channel = OperateProvider.getInstance().config().settings.channel;
        }

        @Override
        public void setUploadHeaders(HttpURLConnection urlConnection) {
            // The uid is read from the current user each time headers are set, not when the task
            // is built.
            String uid = OperateProvider.getInstance().getUserProvider().currentUser().getUid();

            // token: clientId|md5(clientId + uid + clientSecret)|uid
            String clientToken = String.format("%s|%s|%s", clientId, Sign.md5(clientId + uid + clientSecret), uid);
            AlLog.v("[FAB] upload file, uid: %s, client: %s, token: %s", uid, clientId, "***");
            urlConnection.setRequestProperty("X-Client-Id", clientId);
            urlConnection.setRequestProperty("X-Client-Token", clientToken);
        }
    }
}
