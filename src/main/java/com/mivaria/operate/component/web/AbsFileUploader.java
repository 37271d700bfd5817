package com.mivaria.operate.component.web;

/**
 * Uploads files; the listener hears whether it worked and what the server answered.
 */
public abstract class AbsFileUploader {

    public interface Listener {
        void onFinished(boolean success, String info);
    }
}
