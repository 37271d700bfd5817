/*
 * Carries the report's minimum log level and excluded message fields. Both are written to a Parcel
 * so they can cross processes, and the Parcel constructor reads them back in the order they were
 * written.
 */
package com.mivaria.operate.im.port.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The report's config: the lowest level of runtime log it keeps, and the message fields left out
 * of receipts.
 */
public class Config implements Parcelable {

    private final int minLevel;
    private final List<String> excludedFields;

    /**
     * RemoteInitializer builds this with level 0 in debug and 1 otherwise, and excludes only
     * content.
     */
    public Config(int minLevel, List<String> excludedFields) {
        this.minLevel = minLevel;
        this.excludedFields = excludedFields;
    }

    /**
     * Reads the int first and then the string list, matching writeToParcel. Changing the order on
     * one side alone breaks the other.
     */
    protected Config(Parcel in) {
        minLevel = in.readInt();
        excludedFields = in.createStringArrayList();
    }

    public int getMinLevel() {
        return minLevel;
    }

    public List<String> getExcludedFields() {
        return excludedFields;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(minLevel);
        dest.writeStringList(excludedFields);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Config> CREATOR = new Creator<Config>() {
        @Override
        public Config createFromParcel(Parcel in) {
            return new Config(in);
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };

    @Override
    public String toString() {
        // The list is copied into an ArrayList so it prints its elements.
        return "Config{minLevel=" + minLevel + ", excludedFields=" + new ArrayList<>(excludedFields) + '}';
    }
}
