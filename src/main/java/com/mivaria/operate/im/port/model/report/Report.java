/*
 * Collects telemetry events as protobuf Event records in the buffer that ReportInstance holds:
 * runtime log lines from debug, info, error and logException, and message receipts. Every add is
 * followed by flushIfFull, which runs a flush task on the calling thread once the buffer holds
 * flushThreshold events. configure stores the config, queues an initializer task and persists the
 * config. start opens the database with ImProvider's context and queues initialization as well.
 * Event ids combine the current millisecond time with a per-process sequence number.
 */
package com.mivaria.operate.im.port.model.report;

import com.google.protobuf.ByteString;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.im.port.model.report.task.ReportFlushTask;
import com.mivaria.operate.im.port.model.report.task.ReportForceUploadTask;
import com.mivaria.operate.im.port.model.report.task.ReportInitializerTask;
import com.mivaria.operate.support.AlLog;

import java.util.Locale;

public class Report {

    /**
     * Buffer size at which flushIfFull runs a ReportFlushTask inline. For example, the 10th
     * buffered event triggers the flush.
     */
    public final static int flushThreshold = 10;
    /**
     * Set to true by start and never reset in this class.
     */
    public static boolean started = false;
    /**
     * Next sequence value for event ids. It starts at 1 in each process and only grows.
     */
    public static volatile int eventIdSeq = 1;

    /**
     * The config goes on the instance before the initializer task is queued, and only after that
     * is it persisted through ReportPersist.
     */
    public static void configure(Config config) {
        AlLog.d("%s", config);
        ReportInstance.getInstance().setConfig(config);
        ReportInstance.getInstance().execute(new ReportInitializerTask());
        ReportPersist.save(config);
    }

    public static void start() {
        started = true;
        DBManager.getInstance().open(ImProvider.getContext());
        ReportInstance.getInstance().execute(new ReportInitializerTask());
    }

    /**
     * Synchronized on Report, so concurrent callers never get the same value. The post-increment
     * returns the current value, so the first call returns 1.
     */
    public static synchronized int nextEventId() {
        return eventIdSeq++;
    }

    public static synchronized void forceUpload() {
        ReportInstance.getInstance().execute(new ReportForceUploadTask());
    }

    /**
     * Without arguments the text comes back unformatted, so a message holding a literal "%" passes
     * through without a format error. With arguments, Locale.CHINA fixes how numbers are rendered.
     */
    public static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        return String.format(Locale.CHINA, format, args);
    }

    public static void debug(String format, Object... args) {
        format = format(format, args);
        AlLog.d("-----> %s <-----", format);
        reportRuntimeLog(PBThee.RuntimeLogEvent.Level.DEBUG, format);
    }

    public static void info(String format, Object... args) {
        format = format(format, args);
        AlLog.i("-----> %s <-----", format);
        reportRuntimeLog(PBThee.RuntimeLogEvent.Level.INFO, format);
    }

    public static void error(String format, Object... args) {
        format = format(format, args);
        AlLog.e("-----> %s <-----", format);
        reportRuntimeLog(PBThee.RuntimeLogEvent.Level.ERROR, format);
    }

    public static void logException(Throwable throwable) {
        // The message starts with the process id. For example, pid 1234 gives "1234
        // java.lang.IllegalStateException: x" followed by at most two stack frames.
        String message = android.os.Process.myPid() + " " + formatThrowable(throwable);
        AlLog.e("-----> %s <-----", message);
        reportRuntimeLog(PBThee.RuntimeLogEvent.Level.ERROR, message);
    }

    /**
     * A null throwable gives "". Otherwise the result is the throwable's toString, then at most
     * the two top stack frames, each followed by "\n\t". A throwable with five frames yields two
     * frame lines and ends with "\n\t".
     */
    public static String formatThrowable(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(throwable).append("\n\t");
        String trace;
        StackTraceElement[] elements = throwable.getStackTrace();
        for (int i = 0, m = Math.min(elements.length, 2); i < m; i++) {
            builder.append(elements[i].toString()).append("\n\t");
        }
        trace = builder.toString();
        return trace;
    }

    /**
     * o picks the status: true gives OFFLINE and false gives ONLINE. The config must already be
     * set, since its excluded fields are read without a null check.
     */
    public static void reportMessageReceipt(PBThee.Message message, boolean o) {
        Config config = ReportInstance.getInstance().getConfig();
        PBThee.MessageReceiptEvent.Status status = o ? PBThee.MessageReceiptEvent.Status.OFFLINE : PBThee.MessageReceiptEvent.Status.ONLINE;
        PBThee.Message excluded = ReportHelper.exclude(message, config.getExcludedFields());
        // The size comparison is logged only when fields are excluded. Measuring it serializes the
        // message twice.
        if (config.getExcludedFields().size() > 0) AlLog.d("before exclude -> %s, after exclude -> %s", message.toByteArray().length, excluded.toByteArray().length);
        PBThee.MessageReceiptEvent event = PBThee.MessageReceiptEvent.newBuilder()
                .setReceivedTime(ImProvider.now())
                .setStatus(status)
                .setMessage(excluded).build();
        PBThee.Event build = PBThee.Event.newBuilder().setType(PBThee.Event.Type.MESSAGE_RECEIPT)
                .setData(event.toByteString())
                .setId(generateEventId()).build();
        ReportInstance.getInstance().getBuffer().add(build);
        flushIfFull();
    }

    /**
     * Shares the Report class lock with nextEventId, generateEventId and forceUpload. The flush
     * itself runs synchronously on the caller's thread while that lock is held.
     */
    public synchronized static void flushIfFull() {
        if (ReportInstance.getInstance().getBuffer().size() >= flushThreshold) {
            new ReportFlushTask().run();
        }
    }

    public static void reportRuntimeLog(PBThee.RuntimeLogEvent.Level level, String logMessage) {
        // Events whose level number is below the configured minimum are dropped before any
        // protobuf is built. They have already been written to AlLog by the caller.
        if (level.getNumber() < ReportInstance.getInstance().getConfig().getMinLevel()) return;
        PBThee.RuntimeLogEvent event = PBThee.RuntimeLogEvent.newBuilder()
                .setMsg(ByteString.copyFromUtf8(logMessage))
                .setCreateTime(ImProvider.now())
                .setLevel(level).build();
        PBThee.Event item = PBThee.Event.newBuilder().setType(PBThee.Event.Type.RUNTIME_LOG)
                .setData(event.toByteString())
                .setId(generateEventId()).build();
        ReportInstance.getInstance().getBuffer().add(item);
        flushIfFull();
    }

    /**
     * Multiplies the current milliseconds by one million and adds the sequence number. For
     * example, at 1000 ms with sequence 5 the id is 1000000005. Present-day millisecond values
     * times one million still fit in a long.
     */
    public static synchronized long generateEventId() {
        int seq = nextEventId();
        return System.currentTimeMillis() * 1000000L + seq;
    }

}
