package com.mivaria.operate.im.port.model.report;

import android.text.TextUtils;

import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.component.PrefPersist;

/**
 * Keeps the report's config, so that a restarted daemon reports as it did.
 */
public class ReportPersist {

    public static void save(Config config) {
        PrefPersist.put("report_min_level", String.valueOf(config.getMinLevel()));
        PrefPersist.put("report_excluded", TextUtils.join(",", config.getExcludedFields()));
    }
}
