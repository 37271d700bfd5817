/*
 * Opens web pages through GeneralHtmlFragment.show and checks how JSON options reach the
 * fragment's arguments, layout, back handling, keyboard handling and JavaScript bridge. open()
 * shows a page from the game activity, builds the OperateActivity it started and returns the
 * fragment it hosts; web() reaches the Robolectric shadow of its web view so tests can read loaded
 * URLs and evaluated scripts. Further tests cover the media chooser's result JSON, MediaHandler's
 * file naming and the file uploader's headers against the test backend. Calls from native code
 * into the page are checked after draining the main looper.
 */
package com.mivaria.operate.component.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.main.PublicEvent;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.security.Sign;
import com.mivaria.operate.support.xbus.XBus;
import com.mivaria.operate.testing.Sdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import backend.Routes;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    Activity game;

    @Before
    public void setUp() {
        Sdk.app();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Sdk.init(game);
    }

    /**
     * show only starts an activity; the fragment exists once that started intent is built into an
     * OperateActivity and set up.
     */
    GeneralHtmlFragment open(String json) throws Exception {
        GeneralHtmlFragment.show(game, new JSONObject(json));
        Intent page = Shadows.shadowOf(game).getNextStartedActivity();
        OperateActivity activity = Robolectric.buildActivity(OperateActivity.class, page).setup().get();
        return (GeneralHtmlFragment) activity.fragment;
    }

    static ShadowWebView web(GeneralHtmlFragment page) {
        return Shadows.shadowOf(page.webView.webView);
    }

    @Test
    public void showPassesItsOptionsAndLoadsThePage() throws Exception {
        GeneralHtmlFragment page = open("{\"url\":\"https://page/a\",\"orientation\":\"portrait\",\"navigation\":\"inside\","
                + "\"progress\":\"none\",\"transparent\":true,\"useKeyboard\":true}");
        android.os.Bundle args = page.getArguments();
        // portrait maps to 1, inside navigation to 1, no progress to 2, and transparent picks the
        // translucent theme.
        assertEquals(1, args.getInt(AbsActivity.KEY_SCREEN_ORIENTATION));
        assertEquals(1, args.getInt(HtmlFragment.KEY_NAVIGATION));
        assertEquals(2, args.getInt(HtmlFragment.KEY_PROGRESS));
        assertEquals(Res.style("thee.Operate.Theme.Activity.Translucent"), args.getInt(AbsActivity.KEY_THEME));
        // useKeyboard turns keyboard handling on and the portrait option forces portrait.
        assertTrue(page.shouldUseKeyboard() && page.isForcePortrait());
        assertEquals("https://page/a", web(page).getLastLoadedUrl());
        // The page gets a BasicJsInterface under the name basicNativeApi.
        assertTrue(web(page).getJavascriptInterface("basicNativeApi") instanceof BasicJsInterface);

        // Without orientation the default comes from the provider's options; outside navigation
        // maps to 0, circle progress to 1, no transparent flag gives the fullscreen theme, and a
        // missing useKeyboard reads as false.
        args = open("{\"url\":\"https://page/b\",\"navigation\":\"outside\",\"progress\":\"circle\"}").getArguments();
        assertEquals(OperateProvider.getInstance().options().getOrientation(), args.getInt(AbsActivity.KEY_SCREEN_ORIENTATION));
        assertEquals(0, args.getInt(HtmlFragment.KEY_NAVIGATION));
        assertEquals(1, args.getInt(HtmlFragment.KEY_PROGRESS));
        assertEquals(android.R.style.Theme_Light_NoTitleBar_Fullscreen, args.getInt(AbsActivity.KEY_THEME));
        assertFalse(args.getBoolean(HtmlFragment.KEY_USE_KEYBOARD));
    }

    @Test
    public void navigationProgressAndTransitionFollowThePage() throws Exception {
        GeneralHtmlFragment page = open("{\"url\":\"https://page/a\",\"title\":\"活动\",\"navigation\":\"outside\",\"progress\":\"circle\",\"useTransition\":true}");
        // useTransition asks for a fade-in when the page activity opens; with it false no enter
        // animation is pending.
        assertEquals(android.R.anim.fade_in, Shadows.shadowOf(game).getPendingTransitionEnterAnimationResourceId());
        assertEquals(View.VISIBLE, page.findView(Res.id("thee_webview_nav")).getVisibility());
        assertEquals("活动", ((TextView) page.findView(Res.id("thee_webview_title"))).getText().toString());
        View circle = page.findView(Res.id("thee_webview_progress_circle"));
        assertEquals(View.VISIBLE, circle.getVisibility());
        // Reporting 100 percent progress hides the circle.
        web(page).getWebChromeClient().onProgressChanged(page.webView.webView, 100);
        assertEquals(View.GONE, circle.getVisibility());
        // The close button finishes the page's activity.
        page.findView(Res.id("thee_webview_close")).performClick();
        assertTrue(page.getActivity().isFinishing());

        page = open("{\"url\":\"https://page/b\",\"navigation\":\"none\",\"progress\":\"none\",\"useTransition\":false}");
        assertEquals(0, Shadows.shadowOf(game).getPendingTransitionEnterAnimationResourceId());
        // With navigation and progress both none, the bar and both progress views are hidden.
        for (String id : new String[]{"thee_webview_nav", "thee_webview_progress", "thee_webview_progress_circle"}) {
            assertEquals(View.GONE, page.findView(Res.id(id)).getVisibility());
        }
    }

    @Test
    public void backGoesToThePageThenHistoryThenCloses() throws Exception {
        GeneralHtmlFragment page = open("{\"url\":\"https://page/a\"}");
        // With history, back goes back in the web view and is consumed.
        web(page).setCanGoBack(true);
        assertTrue(page.onBackPressed());
        assertEquals(1, web(page).getGoBackInvocations());
        // Once the page registers a back event, back calls its handler instead of going back, so
        // the goBack count stays at 1.
        page.jsInterface.registerEvent("e_back_pressed", "onBack");
        assertTrue(page.onBackPressed());
        // Drains the main looper so any posted script evaluation has run before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("onBack()", web(page).getLastEvaluatedJavascript());
        // After a load error back finishes the activity, skipping both the handler and history.
        page.onUrlError("https://page/a", "down");
        assertTrue(page.onBackPressed());
        assertTrue(page.getActivity().isFinishing());
        assertEquals(1, web(page).getGoBackInvocations());
    }

    @Test
    public void keyboardResizesOrTellsThePage() throws Exception {
        GeneralHtmlFragment page = open("{\"url\":\"https://page/a\",\"useKeyboard\":true}");
        View parent = page.findView(Res.id("thee_webview_parent"));
        // Calling the monitor's listener directly reports the keyboard shown at height 300; with
        // useKeyboard the page lifts its content by that much as a bottom margin, and hiding
        // resets it to 0.
        page.keyboardMonitor.listener.onKeyboardChanged(true, 300);
        assertEquals(300, ((LinearLayout.LayoutParams) parent.getLayoutParams()).bottomMargin);
        page.keyboardMonitor.listener.onKeyboardChanged(false, 0);
        assertEquals(0, ((LinearLayout.LayoutParams) parent.getLayoutParams()).bottomMargin);

        page = open("{\"url\":\"https://page/b\"}");
        // Without useKeyboard the layout is left alone and the change goes to the registered
        // handler as a JSON string with show and height.
        page.jsInterface.registerEvent("e_keyboard_changed", "onKeyboard");
        page.keyboardMonitor.listener.onKeyboardChanged(true, 200);
        ShadowLooper.idleMainLooper();
        assertEquals("onKeyboard(\"{\\\"show\\\":true,\\\"height\\\":200}\")", web(page).getLastEvaluatedJavascript());
    }

    @Test
    public void providerNoticeClosesThePage() throws Exception {
        GeneralHtmlFragment page = open("{\"url\":\"https://page/a\"}");
        List<Object> events = new ArrayList<>();
        // Collects every XBus event while registered; XBus is one shared instance, so the
        // subscriber is removed before the asserts to keep it out of later tests.
        XBus.Subscriber subscriber = events::add;
        XBus.singleton().register(subscriber);
        // A logout notice from the provider finishes the page and posts PAGE_CLOSED as the first
        // event.
        OperateProvider.getInstance().notifyLoginStatus(UserProvider.LoginStatus.onLogout);
        XBus.singleton().unregister(subscriber);
        assertTrue(page.getActivity().isFinishing());
        assertEquals(PublicEvent.PAGE_CLOSED, ((PublicEvent) events.get(0)).code);
    }

    @Test
    public void pickedImagesComeBackAsJson() throws Exception {
        // Backing file of 16 zero bytes for the provider below.
        File served = File.createTempFile("gallery", ".png");
        java.nio.file.Files.write(served.toPath(), new byte[16]);
        android.content.ContentProvider gallery = new android.content.ContentProvider() {
            @Override public String getType(Uri uri) { return "image/png"; }
            @Override public boolean onCreate() { return true; }
            // a gallery hands its images as files
            @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
                return android.os.ParcelFileDescriptor.open(served, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            }
            @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
        };
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = "media";
        gallery.attachInfo(game, info);
        // Registering the provider under the media authority lets item 2, which gets no stream
        // supplier, be read through openFile.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", gallery);
        ClipData clip = null;
        java.util.concurrent.atomic.AtomicInteger open = new java.util.concurrent.atomic.AtomicInteger();
        // Builds twelve picks in one ClipData: newRawUri makes item 0 and each later index is
        // added once.
        for (int i = 0; i < 12; i++) {
            Uri uri = Uri.parse("content://media/images/" + i);
            // Item 0 is ten mebibytes plus one byte, item 1 exactly ten mebibytes, the rest 16
            // bytes.
            int size = i == 0 ? 10 * 1024 * 1024 + 1 : i == 1 ? 10 * 1024 * 1024 : 16;
            if (i != 2) {
                Shadows.shadowOf(game.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                    // Counts open streams: each supplier call adds one and each close removes one,
                    // so 0 at the end means every stream read was closed.
                    open.incrementAndGet();
                    return new ByteArrayInputStream(new byte[size]) {
                        @Override public void close() { open.decrementAndGet(); }
                    };
                });
            }
            clip = clip == null ? ClipData.newRawUri("", uri) : clip;
            if (i > 0) {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        // Opens the chooser with a limit of 20, above the twelve picks.
        AbsActivity.Launcher(game, OperateActivity.class).fragment(MediaChooser.class).arg(MediaChooser.maxNumKey, 20).start();
        OperateActivity chooser = Robolectric.buildActivity(OperateActivity.class, Shadows.shadowOf(game).getNextStartedActivity()).setup().get();
        // The chooser's started intent wraps the pick request in EXTRA_INTENT: a GET_CONTENT for
        // any image type.
        Intent asked = Shadows.shadowOf(chooser).getNextStartedActivityForResult().intent;
        Intent pick = asked.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        AtomicReference<String> chosen = new AtomicReference<>();
        // The static listener receives the result as a JSON string.
        MediaChooser.chosenListener = chosen::set;
        Intent result = new Intent();
        result.setClipData(clip);
        Shadows.shadowOf(chooser).receiveResult(asked, Activity.RESULT_OK, result);
        JSONArray json = new JSONArray(chosen.get());
        // Nine entries come back from twelve picks and the first is item 1, copied under stash as
        // 1.png; so item 0, one byte over ten mebibytes, is not in the result while item 1 at
        // exactly ten is.
        assertEquals(9, json.length());
        assertTrue(json.getJSONObject(0).getString("filePath").endsWith("stash/1.png"));
        assertTrue(json.getJSONObject(0).getString("fileData").startsWith("data:image/jpg;base64,"));
        assertTrue(chooser.isFinishing());
        // every stream read for the copy and the encoding is closed
        assertEquals(0, open.get());

        Uri broken = Uri.parse("content://media/images/broken");
        Shadows.shadowOf(game.getContentResolver()).registerInputStreamSupplier(broken, () -> new InputStream() {
            @Override public int read() throws IOException { throw new IOException("gone"); }
        });
        // A stream that fails on read still yields an entry, with an error naming the URI, and the
        // call returns normally.
        JSONObject failed = new JSONArray(MediaHandler.buildResultJson(new Intent().setData(broken), 1)).getJSONObject(0);
        assertTrue(failed.getString("error").contains(broken.toString()));

        // A name becomes its last path segment plus an extension from an image MIME type; a name
        // with an extension keeps it, a non-image type adds none, and a null name becomes digits
        // with .jpg.
        assertEquals("c.png", MediaHandler.resolveFileName("a/b/c", "image/png"));
        assertEquals("x.gif", MediaHandler.resolveFileName("x.gif", "image/gif"));
        assertEquals("y", MediaHandler.resolveFileName("y", "text/plain"));
        assertTrue(MediaHandler.resolveFileName(null, "image/jpg").matches("\\d+\\.jpg"));
    }

    @Test
    public void uploadCarriesTheClientHeaders() throws Exception {
        LoginEntity login = new LoginEntity();
        // Signs in a user with uid u7 so the uploader can put it in the client token.
        login.parse(new JSONObject("{\"token\":\"pt\",\"user\":{\"account\":\"g1\",\"token\":\"gt\",\"uid\":\"u7\"}}"));
        OperateProvider.getInstance().getUserProvider().onLogin(login);
        File file = new File(game.getCacheDir(), "shot.png");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 13, 10, 4});
        AtomicReference<String> answer = new AtomicReference<>();
        // The callback's success flag and info are joined with a space into answer.
        new FileUploader().upload(Backend.url("file-upload"), file.getPath(), "cid", "secret",
                (success, info) -> answer.set(success + " " + info));
        Sdk.await(() -> answer.get() != null);
        Backend.Call call = Backend.callsTo("file-upload").get(Backend.callsTo("file-upload").size() - 1);
        assertEquals("cid", call.header("X-Client-Id"));
        // The token is client id, MD5 of client id then uid then secret, and uid, joined by bars:
        // here cid|md5("cidu7secret")|u7.
        assertEquals("cid|" + Sign.md5("cidu7secret") + "|u7", call.header("X-Client-Token"));
        // substring(5) drops the "true " prefix, leaving the backend's JSON reply with the stored
        // file's url.
        String url = new JSONObject(answer.get().substring(5)).getJSONObject("result").getString("url");
        assertTrue(answer.get().startsWith("true"));
        // The backend keeps uploads by the url's last path segment; the stored bytes must equal
        // the written bytes exactly.
        assertArrayEquals(new byte[]{1, 2, 3, 13, 10, 4}, Routes.uploads.get(url.substring(url.lastIndexOf('/') + 1)));
    }
}
