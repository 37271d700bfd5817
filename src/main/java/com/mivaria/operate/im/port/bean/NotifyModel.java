/*
 * Holds one IM message: its id, sender, content, time and offline flag. It is Parcelable, so the
 * daemon can hand lists of it across processes to the host.
 */
package com.mivaria.operate.im.port.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message the daemon hands the host; offline when it waited on the server while the user was
 * away.
 */
public class NotifyModel implements Parcelable {

    public String id;
    public String from;
    public String content;
    public long time;
    public boolean offline;

    public NotifyModel(String id, String from, String content, long time, boolean offline) {
        this.id = id;
        this.from = from;
        this.content = content;
        this.time = time;
        this.offline = offline;
    }

    protected NotifyModel(Parcel in) {
        // Java evaluates these arguments left to right, which keeps the reads in writeToParcel's
        // order. The boolean travels as an int, and only 1 reads back as true.
        this(in.readString(), in.readString(), in.readString(), in.readLong(), in.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(from);
        dest.writeString(content);
        dest.writeLong(time);
        // Encoded as 1 or 0 to match the constructor's check of == 1.
        dest.writeInt(offline ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NotifyModel> CREATOR = new Creator<NotifyModel>() {
        @Override
        public NotifyModel createFromParcel(Parcel in) {
            return new NotifyModel(in);
        }

        @Override
        public NotifyModel[] newArray(int size) {
            return new NotifyModel[size];
        }
    };
}
