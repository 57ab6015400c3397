/*
 * Robolectric tests that drive the web view module through host.send calls, each naming the WV
 * module, a method and key/value arguments, and then check what appears on screen and the events
 * read back with host.last. The options passed to WebView_Open choose the mode: CISConcurrent
 * gives a dialog, CISFragment gives a WebView added to the game's content frame, and no option
 * starts CISWebViewActivity by intent. startGame resets the module's static state before each test
 * so one test's page or config cannot change another's result. Tests act as the page by fetching
 * the bridge object registered under "CIS" and calling it directly.
 */
package com.gallaria.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gallaria.cisframework.GameHost;

import static com.gallaria.cisframework.GameHost.logged;
import static com.gallaria.cisframework.GameHost.props;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Config line installs ImageRefWebView for every WebView here, so requestImageRef answers from
 * whatever hit test result a test sets with setHitTestResult; the context-menu save test depends
 * on this.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CISWebViewTest.ImageRefWebView.class)
public class CISWebViewTest {
    /**
     * Module name passed as the second argument of every host.send call.
     */
    private static final String WV = "com.gallaria.webview";
    /**
     * An https address, so each open takes the in-app page path; the test for other schemes uses
     * its own url.
     */
    private static final String URL = "https://game.example/h5/index.html";

    /** The web engine's part: it hands the image under the last hit test to requestImageRef. */
    @Implements(WebView.class)
    public static class ImageRefWebView extends ShadowWebView {
        @Implementation
        protected void requestImageRef(Message msg) {
            // The extra is put under "src" in the message's data bundle, so the image address set
            // by setHitTestResult reaches whoever handles the message.
            msg.getData().putString("src", getHitTestResult().getExtra());
        }
    }

    private GameHost host;

    @Before
    public void startGame() {
        // IsShow, Instance and s_config are static and outlive a test, so a previous test's shown
        // activity or KeepOpen setting would otherwise leak into this one.
        CISWebViewActivity.IsShow = false;
        CISWebViewActivity.Instance = null;
        CISWebView.s_config.clear();
        // A new host per test gives each test its own game activity.
        host = new GameHost();
    }

    private Activity game() {
        return host.game.get();
    }

    /**
     * Always uses message id 1. A null options or frame is sent as JSONObject.NULL, because
     * JSONObject.put with a plain null removes the key, so the key would be missing instead of
     * present with a JSON null.
     */
    private JSONObject open(String url, JSONObject options, JSONObject frame) throws Exception {
        return host.send(1, WV, "WebView_Open", "url", url, "options", options == null ? JSONObject.NULL : options,
                "frameInfo", frame == null ? JSONObject.NULL : frame);
    }

    /**
     * Coordinates are stored as JSON numbers from floats; every test here uses the "Custom" style.
     */
    private static JSONObject frame(String style, float x, float y, float width, float height) throws Exception {
        return new JSONObject().put("style", style).put("x", x).put("y", y).put("width", width).put("height", height);
    }

    /**
     * CISConcurrent selects dialog mode, and the latest shown dialog is that page's dialog; the
     * cast fails if another mode was taken.
     */
    private CISWebViewDialog openDialog() throws Exception {
        open(URL, new JSONObject().put("CISConcurrent", true), null);
        return (CISWebViewDialog) ShadowDialog.getLatestDialog();
    }

    private static WebView dialogWebView(Dialog dialog) {
        return dialog.findViewById(R.id.ciswebview_dialog);
    }

    /**
     * Collects only direct WebView children of the content frame, which is where fragment mode
     * puts its page, so an empty list means no fragment page was added.
     */
    private List<WebView> gameWebViews() {
        List<WebView> views = new ArrayList<>();
        ViewGroup content = game().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                views.add((WebView) content.getChildAt(i));
            }
        }
        return views;
    }

    /**
     * Robolectric records started activities instead of launching them. This takes the next
     * recorded intent, checks that it targets CISWebViewActivity and runs the activity through
     * setup(). Each call consumes one intent, so calls must match the opens that started them.
     */
    private ActivityController<CISWebViewActivity> startWebViewActivity() {
        Intent intent = shadowOf(game()).getNextStartedActivity();
        assertEquals(CISWebViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CISWebViewActivity.class, intent).setup();
    }

    @Test
    public void sdkInitAndGetSDKIdForSupply() throws Exception {
        // A category other than Supply produces no SDKInitResult event.
        host.send(1, WV, "SDKInit", "category", "AD");
        assertNull(host.last("SDKInitResult"));
        host.send(2, WV, "SDKInit", "category", "Supply");
        JSONObject init = props(host.last("SDKInitResult"));
        assertEquals("WebViewSupplementarySDKInfo", init.getString("sdkId"));
        assertTrue(init.getBoolean("success"));
        assertEquals("WebViewSupplementarySDKInfo",
                props(host.send(3, WV, "GetSDKId", "category", "Supply")).getString("sdkId"));
    }

    @Test
    public void openInDialogModeLoadsThePageInAShownDialog() throws Exception {
        CISWebViewDialog dialog = openDialog();
        assertTrue(dialog.isShowing());
        assertEquals(URL, shadowOf(dialogWebView(dialog)).getLastLoadedUrl());
        // The bridge registered as "CIS" is what the page calls; later tests fetch it to act as
        // the page.
        assertNotNull(shadowOf(dialogWebView(dialog)).getJavascriptInterface("CIS"));
    }

    @Test
    public void openInActivityModeShowsTheToolbarActivityAndTheBackArrowHidesIt() throws Exception {
        // Neither CISConcurrent nor CISFragment is set, so activity mode starts
        // CISWebViewActivity.
        open(URL, null, null);
        ActivityController<CISWebViewActivity> controller = startWebViewActivity();
        CISWebViewActivity activity = controller.get();
        assertTrue(CISWebViewActivity.IsShow);
        assertEquals(URL, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(URL, ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        Toolbar toolbar = activity.findViewById(R.id.ciswebview_toolbar);
        assertNotNull(activity.getSupportActionBar());
        // A second open while the activity is shown is handed to the same activity through
        // newIntent, and that activity loads the new address instead of a second one being built.
        open(URL + "?b", null, null);
        controller.newIntent(shadowOf(game()).getNextStartedActivity());
        assertEquals(URL + "?b", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());

        // The toolbar's ImageButton child is its back arrow; clicking it hides the page and
        // finishes the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertFalse(CISWebViewActivity.IsShow);
        assertTrue(activity.isFinishing());
        // After the hide, a new open starts a fresh activity, with the address in the "CISURL"
        // extra.
        open(URL, null, null);
        assertEquals(URL, shadowOf(game()).getNextStartedActivity().getStringExtra("CISURL"));
    }

    @Test
    public void openInFragmentModePlacesTheWebViewAtTheFrame() throws Exception {
        // The frame is applied unscaled in pixels: x=10 and y=20 become the left and top margins,
        // and 200 by 100 becomes the width and height.
        open(URL, new JSONObject().put("CISFragment", true), frame("Custom", 10, 20, 200, 100));
        List<WebView> views = gameWebViews();
        assertEquals(1, views.size());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) views.get(0).getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(200, params.width);
        assertEquals(100, params.height);
        assertEquals(URL, shadowOf(views.get(0)).getLastLoadedUrl());
    }

    @Test
    public void fragmentFrameOutsideTheScreenIsRefusedUnlessH5App() throws Exception {
        // x=-5 lies left of the screen, so the open adds no page. The same frame with CISH5App set
        // is accepted, and exactly one view then exists.
        open(URL, new JSONObject().put("CISFragment", true), frame("Custom", -5, 0, 100, 100));
        assertTrue(gameWebViews().isEmpty());
        open(URL, new JSONObject().put("CISFragment", true).put("CISH5App", true), frame("Custom", -5, 0, 100, 100));
        assertEquals(1, gameWebViews().size());
    }

    @Test
    public void nonHttpUrlGoesToAnAppThatCanOpenIt() throws Exception {
        String url = "weixin://dl/business";
        // With no app resolving this scheme, the open starts nothing.
        open(url, new JSONObject().put("CISConcurrent", true), null);
        assertNull(shadowOf(host.game.get().getApplication()).getNextStartedActivity());

        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.tencent.mm";
        info.activityInfo.name = "com.tencent.mm.Open";
        // Registering a ResolveInfo for an ACTION_VIEW intent with this uri makes the package
        // manager report an app for it, so the next open starts a view intent carrying the uri.
        shadowOf(game().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
        open(url, new JSONObject().put("CISConcurrent", true), null);
        Intent started = shadowOf(host.game.get().getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse(url), started.getData());
    }

    @Test
    public void hideSendsTheCloseEventAndShowAppliesTheFrame() throws Exception {
        CISWebViewDialog dialog = openDialog();
        // Hiding the dialog page dismisses it and reports WebView_OnClose to the game.
        host.send(2, WV, "WebView_Hide");
        assertFalse(dialog.isShowing());
        assertNotNull(host.last("WebView_OnClose"));

        // WebView_Show applies the frame to the dialog window: x=30, y=40 and width=120 land in
        // its layout attributes.
        host.send(3, WV, "WebView_Show", "frameConfig", frame("Custom", 30, 40, 120, 80));
        CISWebViewDialog shown = (CISWebViewDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        WindowManager.LayoutParams lp = shown.getWindow().getAttributes();
        assertEquals(30, lp.x);
        assertEquals(40, lp.y);
        assertEquals(120, lp.width);
    }

    @Test
    public void callJSRunsOnlyInAVisibleFragment() throws Exception {
        // Fragment mode still adds its WebView when no frame is given.
        open(URL, new JSONObject().put("CISFragment", true), null);
        WebView view = gameWebViews().get(0);
        host.send(2, WV, "WebView_CallJS", "js", "game.ping(1)");
        assertEquals("game.ping(1)", shadowOf(view).getLastEvaluatedJavascript());
        host.send(3, WV, "WebView_Hide");
        assertEquals(View.GONE, view.getVisibility());
        // Once the page is GONE, CallJS is dropped, so the last evaluated script is still
        // game.ping(1).
        host.send(4, WV, "WebView_CallJS", "js", "game.ping(2)");
        assertEquals("game.ping(1)", shadowOf(view).getLastEvaluatedJavascript());
        // Show makes the view VISIBLE again and applies the new frame, here a width of 50.
        host.send(5, WV, "WebView_Show", "frameConfig", frame("Custom", 0, 0, 50, 50));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(50, view.getLayoutParams().width);
    }

    @Test
    public void isSupportedAndScreenSize() throws Exception {
        assertTrue(props(host.send(1, WV, "WebView_IsSupported")).getBoolean("supported"));
        Point size = new Point();
        // The expected size is the display's real size, which includes areas outside the app
        // window.
        game().getWindowManager().getDefaultDisplay().getRealSize(size);
        JSONObject ret = props(host.send(2, WV, "WebView_GetScreenSize"));
        assertEquals(size.x, ret.getInt("width"));
        assertEquals(size.y, ret.getInt("height"));
    }

    @Test
    public void sdkConfigIsStoredAndKeepOpenKeepsThePageOnBack() throws Exception {
        // KeepOpen "True" is stored, and GetSDKConfig returns it unchanged.
        host.send(1, WV, "SetSDKConfig", "config", new JSONObject().put("KeepOpen", "True"));
        assertEquals("True", props(host.send(2, WV, "GetSDKConfig", "key", "KeepOpen")).getString("value"));
        CISWebViewDialog dialog = openDialog();
        // With KeepOpen set, back leaves the dialog showing.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // Setting KeepOpen to "" clears it: GetSDKConfig then gives a JSON null value.
        host.send(3, WV, "SetSDKConfig", "config", new JSONObject().put("KeepOpen", ""));
        assertTrue(props(host.send(4, WV, "GetSDKConfig", "key", "KeepOpen")).isNull("value"));
        // Without KeepOpen, back first steps back in page history while it can; that takes one
        // goBack, and the dialog stays.
        shadowOf(dialogWebView(dialog)).setCanGoBack(true);
        dialog.onBackPressed();
        assertEquals(1, shadowOf(dialogWebView(dialog)).getGoBackInvocations());
        // With no history left, back hides the dialog.
        shadowOf(dialogWebView(dialog)).setCanGoBack(false);
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        // Show with a null frame brings the same dialog back, and its bridge is still registered.
        host.send(5, WV, "WebView_Show", "frameConfig", JSONObject.NULL);
        assertNotNull(shadowOf(dialogWebView(dialog)).getJavascriptInterface("CIS"));
        // Opening again after another hide still gives a dialog whose WebView has the bridge.
        dialog.onBackPressed();
        assertNotNull(shadowOf(dialogWebView(openDialog())).getJavascriptInterface("CIS"));
    }

    @Test
    public void pageGetsTheContextJsonAndButtonPositionWhenItFinishesLoading() throws Exception {
        // The context JSON holds a single quote, which the log line at the next check shows
        // escaped: {"uid":"u'1"} comes out as {"uid":"u\'1"}.
        JSONObject options = new JSONObject().put("CISConcurrent", true).put("CISContextJSON", "{\"uid\":\"u'1\"}");
        open(URL, options, null);
        WebView view = dialogWebView(ShadowDialog.getLatestDialog());
        WebAppInterface page = (WebAppInterface) shadowOf(view).getJavascriptInterface("CIS");
        // The button position set through the bridge is delivered when the page finishes, as
        // floats: 5 becomes 5.0 in window.CISStatusBtnPos.
        page.SetStatusBtnPos(5, 6, 70, 80);
        host.idle(10);
        // ShadowWebView only records loadUrl and never runs the client, so the test calls
        // onPageFinished itself.
        shadowOf(view).getWebViewClient().onPageFinished(view, URL);
        assertTrue(logged("CISWebView", "cisJsData:{\"uid\":\"u\\'1\"}"));
        assertEquals("window.CISStatusBtnPos='{\"x\":5.0,\"y\":6.0,\"width\":70.0,\"height\":80.0}'",
                shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void pageCallsReachTheGameWhileShownAndQuitHides() throws Exception {
        CISWebViewDialog dialog = openDialog();
        WebAppInterface page = (WebAppInterface) shadowOf(dialogWebView(dialog)).getJavascriptInterface("CIS");
        // The string the page passes is sent unchanged to the game as the result of
        // WebView_JSCall.
        page.SendJSCallback("{\"score\":3}");
        host.idle(10);
        assertEquals("{\"score\":3}", props(host.last("WebView_JSCall")).getString("result"));

        // OnWebQuit(true) shows an alert whose message is the webview_error string, hides the
        // dialog and reports WebView_OnClose.
        page.OnWebQuit(true);
        host.idle(10);
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(game().getString(R.string.webview_error), shadowOf(tip).getMessage().toString());
        assertFalse(dialog.isShowing());
        assertNotNull(host.last("WebView_OnClose"));

        // The sent record is cleared, so a WebView_JSCall found later could only come from this
        // call; none arrives once the page is hidden.
        host.sent.clear();
        page.SendJSCallback("late");
        host.idle(10);
        assertNull(host.last("WebView_JSCall"));
    }

    @Test
    public void backInFragmentModeGoesBackThenHides() throws Exception {
        open(URL, new JSONObject().put("CISFragment", true), null);
        WebView view = gameWebViews().get(0);
        shadowOf(view).setCanGoBack(true);
        // Back on the game activity reaches the fragment page: it goes back in history when it
        // can, and otherwise hides the view.
        game().onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        shadowOf(view).setCanGoBack(false);
        game().onBackPressed();
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void fileChooserResultReachesThePage() throws Exception {
        CISWebViewDialog dialog = openDialog();
        List<Uri[]> picked = new ArrayList<>();
        // picked::add serves as the ValueCallback for the chosen files. The params are null, so
        // the chooser must be built without FileChooserParams.
        shadowOf(dialogWebView(dialog)).getWebChromeClient().onShowFileChooser(dialogWebView(dialog), picked::add, null);
        Intent chooser = shadowOf(game()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = Uri.parse("content://media/external/images/1");
        // A RESULT_OK answer with one data uri reaches the callback as a one-element array.
        shadowOf(game()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(1, picked.size());
        assertEquals(image, picked.get(0)[0]);
    }

    @Test
    public void savingAnImageFromTheContextMenuPutsItInPictures() throws Exception {
        open(URL, null, null);
        CISWebViewActivity activity = startWebViewActivity().get();
        WebView view = activity.findViewById(R.id.webview);
        // An image hit test whose extra is a data: URL. Its base64 payload has 12 characters with
        // one pad, so it holds 12/4*3-1 = 8 bytes, the size the saved file must have.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "data:image/png;base64,iVBORw0KGgo="));
        // Menu item 0 saves the image under the last hit test.
        activity.onContextItemSelected(new RoboMenuItem(0));
        host.idle(10);
        // The saved picture is the first file listed in the public Pictures directory.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .listFiles()[0].getPath());
        assertEquals(8, saved.length());
        assertEquals(activity.getString(R.string.save_image_succeeded), ShadowToast.getTextOfLatestToast());
        // A save from the context menu reports only by toast and sends no Image_SaveImageRet to
        // the game.
        assertNull(host.last("Image_SaveImageRet"));
    }

    @Test
    public void configurationChangeRescalesTheFrameAndResumeBringsBackTheSurface() throws Exception {
        Point size = new Point();
        game().getWindowManager().getDefaultDisplay().getRealSize(size);
        openDialog();
        // The frame is given as screen fractions: x at a quarter of the width, and width at half
        // of it.
        host.send(2, WV, "WebView_Show", "frameConfig", frame("Custom", size.x / 4f, 0, size.x / 2f, size.y / 2f));
        RuntimeEnvironment.setQualifiers("+land");
        game().getWindowManager().getDefaultDisplay().getRealSize(size);
        // After rotation the frame is rescaled to the new screen; for example, a 480-wide screen
        // would give x=120 and width=240, both by int division.
        host.game.configurationChange();
        WindowManager.LayoutParams lp = ShadowDialog.getLatestDialog().getWindow().getAttributes();
        assertEquals(size.x / 4, lp.x);
        assertEquals(size.x / 2, lp.width);
        // A frame set through Open instead of Show is rescaled the same way when the screen turns
        // back.
        open(URL, new JSONObject().put("CISConcurrent", true), frame("Custom", 0, 0, size.x / 2f, size.y / 2f));
        RuntimeEnvironment.setQualifiers("+port");
        game().getWindowManager().getDefaultDisplay().getRealSize(size);
        host.game.configurationChange();
        assertEquals(size.x / 2, ShadowDialog.getLatestDialog().getWindow().getAttributes().width);

        open(URL, null, null);
        // This consumes the first start intent, so the one checked after pauseResume can only come
        // from the game resuming with the activity-mode page open.
        startWebViewActivity();
        host.pauseResume();
        assertEquals(CISWebViewActivity.class.getName(),
                shadowOf(game()).getNextStartedActivity().getComponent().getClassName());
    }
}
