package com.mivaria.operate.im.port.model.report.task;

import android.util.Base64;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.model.report.ReportInstance;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Moves the buffered events into the database, then has the report's worker upload what the
 * database holds; what the backend took (code 0) is deleted, and the rest kept for the next flush.
 */
public class ReportFlushTask implements Runnable {

    public static final String UPLOAD_API = "im-report";

    @Override
    public void run() {
        List<byte[]> events = new ArrayList<>();
        List<PBThee.Event> buffer = ReportInstance.getInstance().getBuffer();
        synchronized (buffer) {
            for (PBThee.Event event : buffer) {
                events.add(event.toByteArray());
            }
            buffer.clear();
        }
        DBManager.getInstance().insert(events);
        ReportInstance.getInstance().execute(ReportFlushTask::upload);
    }

    /**
     * One post of the kept events, length-delimited one after another.
     */
    public static synchronized void upload() {
        Map<Long, byte[]> kept = DBManager.getInstance().all();
        if (kept.isEmpty()) {
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (byte[] data : kept.values()) {
                PBThee.Event.parseFrom(data).writeDelimitedTo(body);
            }
        } catch (IOException e) {
            AlLog.e(e, "report events unreadable");
            return;
        }
        Response reply = Request.post().api(ApiProvider.buildUrl(UPLOAD_API))
                .body("events", Base64.encodeToString(body.toByteArray(), Base64.NO_WRAP)).execute();
        if (reply.status() == 200 && reply.json().optInt("code", -1) == 0) {
            DBManager.getInstance().delete(new ArrayList<>(kept.keySet()));
        }
    }
}
