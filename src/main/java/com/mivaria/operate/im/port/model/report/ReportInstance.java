/*
 * One shared holder for the report's settings, its pending events and a single worker thread.
 */
package com.mivaria.operate.im.port.model.report;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The report's state: its config, the events not yet flushed, and the worker its tasks run on.
 */
public class ReportInstance {

    private static final ReportInstance INSTANCE = new ReportInstance();

    /**
     * Level 0 with no excluded fields until setConfig replaces it.
     */
    private Config config = new Config(0, new ArrayList<>());
    /**
     * A synchronized list, so a caller that iterates it must hold its lock, as ReportFlushTask
     * does.
     */
    private final List<PBThee.Event> buffer = Collections.synchronizedList(new ArrayList<>());
    /**
     * One thread, so tasks passed to execute run one at a time in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static ReportInstance getInstance() {
        return INSTANCE;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void execute(Runnable task) {
        worker.execute(task);
    }

    public Config getConfig() {
        return config;
    }

    public List<PBThee.Event> getBuffer() {
        return buffer;
    }
}
