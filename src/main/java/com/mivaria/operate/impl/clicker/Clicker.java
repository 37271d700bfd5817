/*
 * Keeps the clicker's mode in status and changes modes through exit, which cancels scheduled
 * touches, removes the overlay and returns to IDLE before the next mode starts. Schemes and the
 * global config are stored as JSON text in SdkPreference and parsed again on every read. Execution
 * queues every touch up front as a delayed main-handler task through schedule. pending holds the
 * tasks not yet run, so cancelPending can withdraw them.
 */
package com.mivaria.operate.impl.clicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.component.FloatWindowManager;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.main.GameToolPage;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.persist.SdkPreference;
import com.mivaria.operate.support.track.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The clicker on the game's activity. Schemes are click points ({x, y, delay} in ms after the one
 * before, x and y on the screen) or recorded touches ({action, x, y, t} in ms from the start), saved with an id. Edit
 * and record take touches on an overlay over the game; execute replays a scheme as touches
 * dispatched to the game's window, after the config's start delay. Each mode closes the game-tool
 * page, leaving the game in front.
 */
public class Clicker {

    /**
     * Values of status. PAUSED is set only by pause, and PREVIEW only by enterPreview.
     */
    public static final int IDLE = 0;
    public static final int CLICK_EDIT = 1;
    public static final int RECORD_EDIT = 2;
    public static final int EXECUTING = 3;
    public static final int PAUSED = 4;
    public static final int PREVIEW = 5;
    /**
     * Preference keys: a JSON array of schemes, and a JSON object of global settings such as
     * start_delay.
     */
    static final String KEY_SCHEMES = "Clicker.KEY_SCHEMES";
    static final String KEY_CONFIG = "Clicker.KEY_CONFIG";

    int status = IDLE;
    /**
     * Set when an edit touch is added; cleared by a save or by an exit that drops edits.
     */
    boolean modified;
    /**
     * True from the start of a run until its start delay passes or its tasks are cancelled.
     */
    boolean beforeExecuting;
    /**
     * -1 when no scheme is running.
     */
    int executingId = -1;
    JSONArray editing = new JSONArray();
    boolean editingRecord;
    /**
     * Event time of the first recorded touch, or of the previous click in click edit. 0 means none
     * yet.
     */
    long lastTouch;
    View overlay;
    /**
     * Delayed tasks posted to the main handler that have not yet run. Each task removes itself
     * when it runs.
     */
    final List<Runnable> pending = new ArrayList<>();

    /**
     * An absent or unparsable stored value gives an empty object, so callers' optLong defaults
     * apply.
     */
    JSONObject config() {
        try {
            return new JSONObject(SdkPreference.get(KEY_CONFIG, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void getConfig(JSONObject object, JSONObject callbacks, IOperate.Callback callback) {
        GameTool.answer(callback, callbacks, "success", config());
    }

    public void saveGlobalConfig(JSONObject object, JSONObject callbacks, IOperate.Callback callback) {
        SdkPreference.set(KEY_CONFIG, String.valueOf(object == null ? new JSONObject() : object));
        GameTool.answer(callback, callbacks, "success");
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * The saved schemes.
     */
    public JSONArray schemes() {
        String saved = SdkPreference.get(KEY_SCHEMES, "[]");
        // An unparsable stored value reads as no schemes rather than failing.
        try {
            return new JSONArray(saved);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public int executingId() {
        return executingId;
    }

    public int status() {
        return status;
    }

    public boolean isExecuting() {
        return status == EXECUTING;
    }

    public boolean isBeforeExecuting() {
        return beforeExecuting;
    }

    /**
     * Linear search on the id field; returns the first match, or null.
     */
    JSONObject scheme(int id) {
        JSONArray schemes = schemes();
        for (int i = 0; i < schemes.length(); i++) {
            if (schemes.optJSONObject(i).optInt("id") == id) {
                return schemes.optJSONObject(i);
            }
        }
        return null;
    }

    public void enterClickEdit(boolean show) {
        // Starts a new, empty click scheme.
        edit(CLICK_EDIT, null);
    }

    public void enterRecordEdit(boolean show) {
        edit(RECORD_EDIT, null);
    }

    /**
     * Edit mode: the overlay takes touches into the scheme being edited (a copy of the given one).
     */
    @SuppressLint("ClickableViewAccessibility")
    void edit(int mode, JSONObject scheme) {
        // Ends any current mode first, so its scheduled touches and overlay do not outlive the
        // switch.
        exit(false, false, 0);
        status = mode;
        // With a scheme, new touches append to that scheme's points array, after its existing
        // points.
        editing = scheme == null ? new JSONArray() : scheme.optJSONArray("points");
        editingRecord = mode == RECORD_EDIT;
        lastTouch = 0;
        // The listener returns true, so the overlay consumes every touch and none reach the game
        // while editing.
        showOverlay(0x33000000).setOnTouchListener((v, event) -> {
            onEditTouch(event);
            return true;
        });
    }

    void onEditTouch(MotionEvent event) {
        try {
            long now = event.getEventTime();
            // Record mode keeps every event (down, move, up) with t in ms since the first touch.
            // Click mode keeps only ups.
            if (status == RECORD_EDIT) {
                // The first event fixes the time origin: events at 5000 and 5120 store t values of
                // 0 and 120.
                lastTouch = lastTouch == 0 ? now : lastTouch;
                editing.put(new JSONObject().put("action", event.getActionMasked()).put("x", event.getRawX()).put("y", event.getRawY())
                        .put("t", now - lastTouch));
                modified = true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // The delay counts from the previous up: ups at 5000 and 5400 store delays of 0
                // and 400.
                editing.put(new JSONObject().put("x", event.getRawX()).put("y", event.getRawY()).put("delay", lastTouch == 0 ? 0 : now - lastTouch));
                lastTouch = now;
                modified = true;
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Saves what was edited (or the points given, of the type given) as a scheme: {"schemeId"?,
     * "name", "repeat"}.
     */
    public void saveScheme(JSONObject object, JSONObject callbacks, IOperate.Callback callback) {
        JSONObject given = object == null ? new JSONObject() : object;
        JSONArray schemes = schemes();
        // An absent or 0 id means a new scheme, numbered max existing id plus one. Ids 2 and 5
        // give 6; no schemes gives 1.
        int id = given.optInt("schemeId", 0);
        try {
            if (id == 0) {
                for (int i = 0; i < schemes.length(); i++) {
                    id = Math.max(id, schemes.optJSONObject(i).optInt("id"));
                }
                id++;
            }
            // When points are passed, the type comes from the given type (only "record" counts as
            // record); otherwise it follows the mode last edited. repeat defaults to 1.
            JSONObject scheme = new JSONObject().put("id", id).put("name", given.optString("name"))
                    .put("type", (given.has("points") ? "record".equals(given.optString("type")) : editingRecord) ? "record" : "click")
                    .put("repeat", given.optInt("repeat", 1))
                    .put("points", given.has("points") ? given.optJSONArray("points") : editing);
            // Removing the same id first makes a save with an existing id replace that scheme,
            // which moves it to the end of the list.
            SdkPreference.set(KEY_SCHEMES, without(schemes, id).put(scheme).toString());
            modified = false;
            GameTool.answer(callback, callbacks, "success", id);
        } catch (JSONException e) {
            GameTool.answer(callback, callbacks, "fail", e.getMessage());
        }
    }

    /**
     * The schemes but the one with the id.
     */
    static JSONArray without(JSONArray schemes, int id) {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < schemes.length(); i++) {
            if (schemes.optJSONObject(i).optInt("id") != id) {
                kept.put(schemes.optJSONObject(i));
            }
        }
        return kept;
    }

    public void deleteScheme(int schemeId, JSONObject callbacks, IOperate.Callback callback) {
        JSONArray schemes = schemes();
        JSONArray kept = without(schemes, schemeId);
        // Equal lengths mean no scheme had that id, so nothing is written.
        if (kept.length() == schemes.length()) {
            GameTool.answer(callback, callbacks, "fail", "no scheme " + schemeId);
            return;
        }
        SdkPreference.set(KEY_SCHEMES, kept.toString());
        GameTool.answer(callback, callbacks, "success", schemeId);
    }

    /**
     * Shows a scheme's points on the overlay without playing them.
     */
    public void enterPreview(JSONObject object) {
        JSONObject scheme = object == null ? null : scheme(object.optInt("schemeId"));
        // Exits even when the id matches no scheme, which leaves the clicker idle.
        exit(false, false, 0);
        if (scheme == null) {
            return;
        }
        status = PREVIEW;
        // showOverlay builds a FrameLayout, so this cast holds.
        FrameLayout marks = (FrameLayout) showOverlay(0x22000000);
        JSONArray points = scheme.optJSONArray("points");
        for (int i = 0; points != null && i < points.length(); i++) {
            View mark = new View(marks.getContext());
            mark.setBackgroundColor(Color.RED);
            mark.setX((float) points.optJSONObject(i).optDouble("x"));
            mark.setY((float) points.optJSONObject(i).optDouble("y"));
            // Each mark is a 24 by 24 px red square, with its top-left corner on the point.
            marks.addView(mark, new FrameLayout.LayoutParams(24, 24));
        }
    }

    public void enterClickExecute(int schemeId, boolean execute, boolean click, String eventParams) {
        // When execute is false, the scheme opens for editing instead of playing.
        run(schemeId, !execute, eventParams);
    }

    public void enterRecordExecute(int schemeId, boolean edit, String eventParams) {
        run(schemeId, edit, eventParams);
    }

    /**
     * Plays a scheme. With edit set, it instead opens the scheme in the edit mode that matches its
     * type.
     */
    void run(int schemeId, boolean edit, String eventParams) {
        JSONObject scheme = scheme(schemeId);
        if (scheme == null) {
            return;
        }
        if (edit) {
            edit("record".equals(scheme.optString("type")) ? RECORD_EDIT : CLICK_EDIT, scheme);
            return;
        }
        exit(false, false, 0);
        GameToolPage.close();
        Tracker.make("clicker_execute").put("scheme", schemeId).put("params", eventParams).commit();
        status = EXECUTING;
        executingId = schemeId;
        beforeExecuting = true;
        // Every at below is a delay in ms from this call, starting from the start delay (1000
        // unless configured).
        long at = config().optLong("start_delay", 1000);
        // Clears beforeExecuting when the start delay ends.
        schedule(() -> beforeExecuting = false, at);
        JSONArray points = scheme.optJSONArray("points");
        boolean recorded = "record".equals(scheme.optString("type"));
        // Each round starts at the at where the previous round ended. Example with a start delay
        // of 1000 and click delays 0 and 300: down 1000, up 1050, down 1350, up 1400. A second
        // round gives 1400, 1450, 1750, 1800.
        for (int round = 0; round < scheme.optInt("repeat", 1); round++) {
            long start = at;
            for (int i = 0; points != null && i < points.length(); i++) {
                JSONObject point = points.optJSONObject(i);
                float x = (float) point.optDouble("x");
                float y = (float) point.optDouble("y");
                if (recorded) {
                    int action = point.optInt("action");
                    // Recorded touches replay at round start plus t, so at ends on the round's
                    // last touch.
                    schedule(() -> touch(action, x, y), at = start + point.optLong("t"));
                } else {
                    at += point.optLong("delay");
                    schedule(() -> touch(MotionEvent.ACTION_DOWN, x, y), at);
                    // Each click is a down, then an up 50 ms later. The next delay counts from
                    // that up.
                    schedule(() -> touch(MotionEvent.ACTION_UP, x, y), at += 50);
                }
            }
        }
        // Returns to idle 1 ms after the last touch. pause and exit cancel this task along with
        // the rest.
        schedule(() -> {
            status = IDLE;
            executingId = -1;
        }, at + 1);
    }

    void schedule(Runnable step, long at) {
        // The one-element array lets the lambda refer to itself, so it can remove itself from
        // pending when it runs.
        Runnable[] task = new Runnable[1];
        task[0] = () -> {
            pending.remove(task[0]);
            step.run();
        };
        pending.add(task[0]);
        AlContext.mainHandler.postDelayed(task[0], at);
    }

    void touch(int action, float x, float y) {
        // With no game activity, the touch is dropped.
        Activity game = DLLImplApk.singleton().getProvider().gameActivity();
        if (game != null) {
            long now = SystemClock.uptimeMillis();
            // Down time and event time are both now. The event goes straight to the game's decor
            // view and is then recycled.
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            game.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    void cancelPending() {
        for (Runnable task : pending) {
            AlContext.mainHandler.removeCallbacks(task);
        }
        pending.clear();
        beforeExecuting = false;
    }

    public void pause(Activity activity) {
        // Only a run can pause. The remaining touches are dropped, not kept for a resume.
        if (status == EXECUTING) {
            cancelPending();
            status = PAUSED;
        }
    }

    /**
     * Leaves the mode; exit also drops what was edited and not saved.
     */
    public void exit(boolean exit, boolean keep, int type) {
        // Cancelling first stops queued touches from firing after the overlay is gone.
        cancelPending();
        FloatWindowManager.removeView(overlay);
        overlay = null;
        if (exit) {
            editing = new JSONArray();
            modified = false;
        }
        status = IDLE;
        executingId = -1;
    }

    View showOverlay(int color) {
        // Adds a full-size layer to the game's content view, tinted with the given ARGB color.
        GameToolPage.close();
        Activity game = DLLImplApk.singleton().getProvider().gameActivity();
        FrameLayout layer = new FrameLayout(game);
        layer.setBackgroundColor(color);
        ((ViewGroup) game.findViewById(android.R.id.content)).addView(layer,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = layer;
        // the tool's button stays above, to open the page
        if (GameTool.instance().floater() != null && GameTool.instance().floater().button != null) {
            GameTool.instance().floater().button.bringToFront();
        }
        return layer;
    }

    public void screenCapture(Activity activity, JSONObject callbacks, String pathName, IOperate.Callback callback) {
        if (ScreenshotManager.capture(activity, pathName)) {
            GameTool.answer(callback, callbacks, "success", pathName);
        } else {
            GameTool.answer(callback, callbacks, "fail", pathName);
        }
    }

    public void exitCapture() {
        ScreenshotManager.exit();
    }
}
