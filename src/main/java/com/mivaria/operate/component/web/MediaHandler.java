/*
 * Turns picker results into a JSON array for the web page. buildResultJson reads each returned URI
 * through readMediaItem. That method copies the content into a stash folder under the main
 * directory, checks the copy's size and adds a low-quality JPEG Base64 rendering. Each MediaRet
 * then serializes to one array entry, and oversized items are left out and reported with a toast.
 */
package com.mivaria.operate.component.web;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaHandler {

    public static final int MAX_MEDIA_COUNT = 9;

    public static String buildResultJson(Intent data, int maxNum) {
        JSONArray json = new JSONArray();
        ContentResolver resolver = AlContext.appContext().getContentResolver();

        // The requested count is capped at MAX_MEDIA_COUNT: maxNum 20 gives 9, and maxNum 3 gives
        // 3.
        int maxNumLimit = Math.min(maxNum, MAX_MEDIA_COUNT);
        data.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A multi-pick result carries ClipData, while a single pick may only set getData; an
        // intent with neither yields "[]".
        if (data.getClipData() != null) {
            int chosenCount = data.getClipData().getItemCount();
            boolean sized = false;
            int sentCount = 0;
            // Oversized items are skipped without counting toward the limit, so a later item can
            // take their place. With a limit of 3 and five items under the size limit, the loop
            // stops after 3, and chosenCount 5 exceeds 3, so the count toast shows 3.
            for (int i = 0; i < chosenCount && sentCount < maxNumLimit; i++) {
                Uri uri = data.getClipData().getItemAt(i).getUri();
                MediaRet ret = readMediaItem(resolver, uri);
                if (ret.sizeExceeded) {
                    sized = true;
                    continue;
                }
                json.put(ret.toJson());
                sentCount++;
            }
            AlLog.v("after media chosen, chosen count: %s, sent:%s, maxNum:%s(%s)",
                    chosenCount, sentCount, maxNumLimit, maxNum);

            // 被限制选择数目
            if (sentCount > maxNumLimit || chosenCount > maxNumLimit) {
                String str = Res.getString(Res.string("thee_ope_im_selected_num_exceed"), maxNumLimit);
                ActivityExt.toast(str);
            } else if (sized) {
                ActivityExt.toast(Res.string("thee_ope_im_selected_size_over_10M"));
            }
        } else if (data.getData() != null) {
            MediaRet ret = readMediaItem(resolver, data.getData());
            if (ret.sizeExceeded) {
                ActivityExt.toast(Res.string("thee_ope_im_selected_size_over_10M"));
            } else {
                json.put(ret.toJson());
            }
        }
        return json.toString();
    }

    public static MediaRet readMediaItem(ContentResolver resolver, Uri uri) {
        MediaRet ret = new MediaRet();
        try {
            String mimeType = resolver.getType(uri);
            AlLog.v("[FAB-FILE] %s, %s", uri, mimeType);

            String fileName = resolveFileName(uri.getLastPathSegment(), mimeType);
            InputStream input = resolver.openInputStream(uri);
            String dump = saveToStash(input, fileName);
            // saveToStash does not close the input, so it is closed here after the copy.
            Misc.close(input);
            // A failed copy returns early with an error naming the URI. sizeExceeded stays false,
            // so buildResultJson still adds this entry.
            if (TextUtils.isEmpty(dump)) {
                ret.error = AlContext.appContext().getString(Res.string("thee_ope_im_dump_image_error"), uri.toString());
                return ret;
            }

            ret.filePath = dump;
            File file = new File(dump);
            // The size comes from the stashed copy. Encoding runs regardless of the size result
            // and reads the original URI again rather than the copy.
            ret.checkSize(file.length());
            ret.mimeType = mimeType;
            String data = encodeBitmapBase64(resolver, uri);
            if (data == null) {
                ret.error = AlContext.appContext().getString(Res.string("thee_ope_im_compress_image_error"));
            } else {
                ret.fileData = data;
            }
        } catch (IOException e) {
            e.printStackTrace();
            ret.error = e.getMessage();
        }
        return ret;
    }

    /**
     * Keeps the part after the last slash; a null segment becomes the current time in
     * milliseconds. The extension is appended only for gif, png or jpeg types that lack it.
     */
    public static String resolveFileName(String lastPathSegment, String mimeType) {
        String fileName;
        if (lastPathSegment != null) {
            int lastSlash = lastPathSegment.lastIndexOf("/");
            fileName = lastSlash == -1 ? lastPathSegment : lastPathSegment.substring(lastSlash + 1);
        } else {
            fileName = String.valueOf(System.currentTimeMillis());
        }
        // For example, segment "docs/photo" with image/png gives "photo.png". "x.jpeg" with
        // image/jpeg gives "x.jpeg.jpg", because only ".jpg" is checked. Other types get no
        // extension.
        if (mimeType != null) {
            if (mimeType.contains("image/gif") && !fileName.endsWith(".gif")) {
                fileName = fileName + ".gif";
            } else if (mimeType.contains("image/png") && !fileName.endsWith(".png")) {
                fileName = fileName + ".png";
            } else if ((mimeType.contains("image/jpeg") || mimeType.contains("image/jpg")) && !fileName.endsWith(".jpg")) {
                fileName = fileName + ".jpg";
            }
        }
        return fileName;
    }

    public static String encodeBitmapBase64(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        InputStream stream = resolver.openInputStream(uri);
        // Decodes the whole image at full size; a null bitmap, as for content that is not an
        // image, gives a null result.
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        Misc.close(stream);
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 5 on the 0 to 100 scale yields a small, coarse JPEG. NO_WRAP leaves out line
            // breaks, so the text can follow the data-URI prefix in toJson.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 5, baos);
            byte[] imageBytes = baos.toByteArray();
            return Base64.encodeToString(imageBytes, Base64.NO_WRAP);
        }
        return null;
    }

    public static String saveToStash(InputStream inputStream, String fileName) {
        File dir = new File(AlContext.options().mainDir(), "stash");
        if (!SdkFileIO.mkdirsIfNeed(dir)) {
            return null;
        }
        // Items that resolve to the same name share one path, so a later copy overwrites an
        // earlier one.
        File file = new File(dir, fileName);
        FileOutputStream oFile = null;
        try {
            oFile = new FileOutputStream(file);
            // 64 << 10 makes a 65536-byte buffer.
            byte[] buffers = new byte[64 << 10];
            int len;
            while ((len = inputStream.read(buffers)) != -1) {
                oFile.write(buffers, 0, len);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Misc.close(oFile);
        }
        return null;
    }

    public static class MediaRet {

        /**
         * 10 * 1024 * 1024 = 10485760 bytes; a file of exactly that size is still accepted.
         */
        public static final long MAX_FILE_SIZE = 10 * (1024 * 1024);

        public boolean sizeExceeded;
        public String filePath;
        public String mimeType;
        /**
         * Starts empty, so a failed encoding serializes as the bare data-URI prefix rather than
         * the text null.
         */
        public String fileData = "";
        public String error;

        /**
         * Private, so only MediaHandler creates results.
         */
        private MediaRet() {
        }

        public void checkSize(long size) {
            sizeExceeded = size > MAX_FILE_SIZE;
        }

        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("filePath", filePath);
                json.put("mimeType", mimeType);
                json.put("fileData", "data:image/jpg;base64," + fileData);
                // error is written only when non-empty; org.json drops filePath and mimeType when
                // they are still null.
                if (!TextUtils.isEmpty(error)) {
                    json.put("error", error);
                }
                return json;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new JSONObject();
        }
    }
}
