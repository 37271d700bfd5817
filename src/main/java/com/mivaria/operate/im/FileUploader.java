package com.mivaria.operate.im;

import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat file's upload: the SDK's uploader with the IM config's url and client. The answer
 * carries the page's own id for the file, {"ext": ..., "response": ...}.
 */
public class FileUploader extends com.mivaria.operate.component.web.FileUploader {

    public void upload(String filePath, String ext, Listener listener) {
        ConfigModel.Im im = OperateProvider.getInstance().config().im;
        upload(im.uploadUrl, filePath, im.uploadClientId, im.uploadClientSecret, (success, info) -> {
            try {
                listener.onFinished(success, new JSONObject().put("ext", ext).put("response", info).toString());
            } catch (JSONException e) {
                listener.onFinished(false, String.valueOf(e.getMessage()));
            }
        });
    }
}
