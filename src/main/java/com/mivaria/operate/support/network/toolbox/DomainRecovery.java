package com.mivaria.operate.support.network.toolbox;

import android.net.Uri;
import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.NetworkContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one domain in use for each registered list of interchangeable domains. A failure on the
 * domain in use moves its list to the next domain, then to the ips, then round again; after
 * {@link NetworkContext#restoreMs()} the list goes back to its first domain.
 */
public class DomainRecovery {

    public interface Listener {
        void onDomainChanged(String tag, String from, String to);
    }

    static class Group {
        final List<String> hosts = new ArrayList<>();
        int index;
        long switchedAt;

        String current() {
            return hosts.get(index);
        }
    }

    private final List<Group> groups = new ArrayList<>();
    private String tag;
    private Listener listener;

    public synchronized void register(String[][] domainLists, String[] ips, String tag, Listener listener) {
        this.tag = tag;
        this.listener = listener;
        groups.clear();
        if (domainLists == null) {
            return;
        }
        for (String[] domains : domainLists) {
            Group group = new Group();
            for (String domain : domains) {
                group.hosts.add(domain);
            }
            if (ips != null) {
                for (String ip : ips) {
                    group.hosts.add(ip);
                }
            }
            if (!group.hosts.isEmpty()) {
                groups.add(group);
            }
        }
    }

    private Group groupOf(String host) {
        for (Group group : groups) {
            if (group.hosts.contains(host)) {
                return group;
            }
        }
        return null;
    }

    /**
     * The url on the domain in use for its list; urls of no list come back as they are.
     */
    public synchronized String lookup(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String host = Uri.parse(url).getHost();
        Group group = host == null ? null : groupOf(host);
        if (group == null) {
            return url;
        }
        if (group.index != 0 && System.currentTimeMillis() - group.switchedAt >= NetworkContext.restoreMs()) {
            AlLog.v("[DomainRecovery] restore %s -> %s", group.current(), group.hosts.get(0));
            group.index = 0;
        }
        String current = group.current();
        return current.equals(host) ? url : url.replaceFirst("//" + host.replace(".", "\\."), "//" + current);
    }

    /**
     * A failing status (not 2xx or 3xx) on the domain in use moves its list on.
     */
    public synchronized void reportHttp(String url, int status) {
        if (status >= 200 && status < 400 || TextUtils.isEmpty(url)) {
            return;
        }
        String host = Uri.parse(url).getHost();
        Group group = host == null ? null : groupOf(host);
        if (group == null || group.hosts.size() < 2 || !group.current().equals(host)) {
            return;
        }
        group.index = (group.index + 1) % group.hosts.size();
        group.switchedAt = System.currentTimeMillis();
        AlLog.v("[DomainRecovery] %s failed with %s, switch to %s", host, status, group.current());
        if (listener != null) {
            listener.onDomainChanged(tag, host, group.current());
        }
    }
}
