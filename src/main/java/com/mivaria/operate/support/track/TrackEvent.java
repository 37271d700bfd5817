package com.mivaria.operate.support.track;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One tracked event: its name and values, committed through the {@link Tracker}'s committer.
 */
public class TrackEvent {

    public interface Committer {
        void commit(Map<String, String> extra);
    }

    public final String name;
    public final Map<String, String> params = new LinkedHashMap<>();

    public TrackEvent(String name) {
        this.name = name;
    }

    public TrackEvent put(String key, Object value) {
        params.put(key, String.valueOf(value));
        return this;
    }

    public void commit() {
        Tracker.commit(this);
    }
}
