package com.mivaria.operate.extension.index;

import android.app.Activity;

import com.mivaria.operate.component.web.GeneralHtmlFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page the user center opens (feedback, help ...), as a general page.
 */
public class GtFeedbackFragment extends GeneralHtmlFragment {

    public static void show(Activity activity, String title, String url, String orientation) {
        try {
            GeneralHtmlFragment.show(activity, new JSONObject().put("title", title).put("url", url).put("orientation", orientation));
        } catch (JSONException ignored) {
        }
    }
}
