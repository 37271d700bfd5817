package com.mivaria.operate.support.track;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracked events: make(name).put(...).commit() sends one through the committer, with the values
 * opt(name) keeps for that name. Until a committer is set, the SDK's own GETs the event endpoint
 * with the common params.
 */
public class Tracker {

    private static final Map<String, TrackEvent> options = new HashMap<>();

    private static TrackEvent.Committer committer = extra -> Request.get().api(ApiProvider.buildUrl("event-track"))
            .params(OperateProvider.getInstance().commonParams()).params(extra).commit();

    public static TrackEvent make(String name) {
        return new TrackEvent(name);
    }

    /**
     * The values kept for an event name, added to each of its later commits.
     */
    public static synchronized TrackEvent opt(String name) {
        TrackEvent kept = options.get(name);
        if (kept == null) {
            kept = new TrackEvent(name);
            options.put(name, kept);
        }
        return kept;
    }

    public static void setCommitter(TrackEvent.Committer newCommitter) {
        committer = newCommitter;
    }

    static void commit(TrackEvent event) {
        Map<String, String> extra = new HashMap<>();
        synchronized (Tracker.class) {
            if (options.containsKey(event.name)) {
                extra.putAll(options.get(event.name).params);
            }
        }
        extra.putAll(event.params);
        extra.put("event", event.name);
        committer.commit(extra);
    }
}
