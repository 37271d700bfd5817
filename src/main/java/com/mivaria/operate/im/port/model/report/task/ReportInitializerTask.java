package com.mivaria.operate.im.port.model.report.task;

import com.mivaria.operate.im.port.model.report.database.DBManager;

/**
 * Once the database is open, uploads what an earlier run left in it.
 */
public class ReportInitializerTask implements Runnable {

    @Override
    public void run() {
        if (DBManager.getInstance().isOpen() && DBManager.getInstance().count() > 0) {
            ReportFlushTask.upload();
        }
    }
}
