package com.mivaria.operate.im.port.model.report.task;

/**
 * Flushes and uploads now, however few events there are.
 */
public class ReportForceUploadTask extends ReportFlushTask {
}
