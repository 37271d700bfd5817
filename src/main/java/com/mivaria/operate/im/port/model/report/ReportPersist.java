package com.mivaria.operate.im.port.model.report;

import android.text.TextUtils;

import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.component.PrefPersist;

/**
 * Keeps the report's config, so that a restarted daemon reports as it did.
 */
public class ReportPersist {

    public static void a(Config config) {
        PrefPersist.b("report_min_level", String.valueOf(config.b()));
        PrefPersist.b("report_excluded", TextUtils.join(",", config.c()));
    }
}
