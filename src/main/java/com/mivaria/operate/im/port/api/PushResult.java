/*
 * Copies a NotifyModel's fields into a plain object for the host's message listeners.
 */
package com.mivaria.operate.im.port.api;

import android.os.Parcelable;

import com.mivaria.operate.im.port.bean.NotifyModel;

/**
 * A message as the host's listeners get it.
 */
public class PushResult {

    public String id;
    public String from;
    public String content;
    public long time;
    public boolean offline;

    public void readFrom(Parcelable parcelable) {
        // The cast throws ClassCastException for any other Parcelable, so only NotifyModel
        // instances may be passed.
        NotifyModel model = (NotifyModel) parcelable;
        id = model.id;
        from = model.from;
        content = model.content;
        time = model.time;
        offline = model.offline;
    }

    @Override
    public String toString() {
        return "PushResult{id=" + id + ", from=" + from + ", content=" + content + ", offline=" + offline + '}';
    }
}
