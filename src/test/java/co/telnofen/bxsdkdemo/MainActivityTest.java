/*
 * Runs MainActivity under Robolectric and checks how it handles its web view by calling the
 * WebViewClient and WebChromeClient callbacks directly, so no real page is ever fetched. Each test
 * calls start(), which overwrites the shared fields controller, activity, view and client. When a
 * test starts twice, every assertion after the second start refers to the new activity. The X5
 * WebView found by id is unwrapped with getView() to the platform WebView, so that Robolectric's
 * shadow can report loaded URLs, back navigation and history clearing.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A plain https page that matches none of the special URLs the tests use.
     */
    private static final String PAGE = "https://example.com/page";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView view;
    private WebViewClient client;

    @Before
    public void noStatistics() {
        StartMainActivity.noStatistics();
    }

    /**
     * Setting the class lets both the bare url intents and the launcher intent target
     * MainActivity, and setup() runs create, start and resume. When the activity finishes during
     * setup, view and client are not reassigned, so they keep values from an earlier start or stay
     * null.
     */
    private void start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        if (!activity.isFinishing()) {
            view = (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webview)).getView();
            client = view.getWebViewClient();
        }
    }

    private void start(String url) {
        start(new Intent().putExtra("url", url));
    }

    /**
     * Builds a dynamic proxy: getUrl returns the parsed URL, every boolean method (main frame,
     * gesture, redirect) answers true, and every other method returns null.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url)
                                : method.getReturnType() == boolean.class ? Boolean.TRUE : null);
    }

    /**
     * The shadow also records scripts passed to loadUrl, which the cleanup-script test relies on.
     */
    private String loaded() {
        return shadowOf(view).getLastLoadedUrl();
    }

    /**
     * Each call takes one queued intent off the shadow and returns null once none is left.
     */
    private Intent startedOutside() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void launcherStartLoadsHomeWithSpinnerWhileLoading() {
        // The launcher intent carries no url extra, so the activity is expected to load
        // Contants.url.
        start(StartMainActivity.launchIntent());
        assertEquals(Contants.url, loaded());
        client.onPageStarted(view, Contants.url, null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        client.onPageFinished(view, Contants.url);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));
        // The spinner must appear again on every later page start, not only on the first one.
        client.onPageStarted(view, PAGE, null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
    }

    @Test
    public void givenWebUrlLoadsAndOtherSchemesClose() {
        start(PAGE);
        assertEquals(PAGE, loaded());
        // The ftp scheme makes the new activity finish during setup instead of loading.
        start("ftp://example.com/file");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webLinksStayAndOtherLinksGoOutside() {
        start(PAGE);
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/next")));
        assertEquals("https://example.com/next", loaded());

        // The link counts as handled, yet nothing loads in the view; it leaves as an ACTION_VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:10086")));
        Intent outside = startedOutside();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("tel:10086", outside.getDataString());
        assertEquals(PAGE, loaded());
        assertFalse(shadowOf(view).wasClearHistoryCalled());
        // History is cleared only after a delay, so the main looper must advance 500 ms before the
        // check passes.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(view).wasClearHistoryCalled());

        // With checks on, starting an intent that no installed app resolves throws; the call must
        // still return true and keep the activity open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, request("weixin://dl/chat")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newWindowOpensOutside() {
        start(PAGE);
        WebView.WebViewTransport transport = view.new WebViewTransport();
        // The activity must place its new WebView in the transport, and idling the main looper
        // then delivers the message.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(view.getWebChromeClient().onCreateWindow(view, false, true, message));
        shadowOf(Looper.getMainLooper()).idle();
        WebView window = transport.getWebView();
        // Inside the popup window even an https link is sent outside rather than loaded.
        window.getWebViewClient().shouldOverrideUrlLoading(window, request("https://example.com/popup"));
        Intent outside = startedOutside();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.com/popup", outside.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(window.getWebViewClient().shouldOverrideUrlLoading(window, request("weixin://dl/chat")));
    }

    @Test
    public void loadErrorShowsPanelThatReloadsThePage() {
        start(PAGE);
        client.onPageStarted(view, PAGE, null);
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        // A finish that follows an error must leave the error panel showing.
        client.onPageFinished(view, PAGE);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        // Clicking the panel loads the failed URL again.
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(PAGE, loaded());

        client.onPageStarted(view, PAGE, null);
        // This title marks an error page and must show the panel just as a load error does.
        view.getWebChromeClient().onReceivedTitle(view, "网页无法打开");
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
    }

    @Test
    public void finishedPagesGetCleanUpScripts() {
        start(PAGE);
        client.onPageFinished(view, PAGE);
        // After any page finishes, the last thing loaded is the script from hideDownloadNavByJs.
        assertEquals(activity.hideDownloadNavByJs(), loaded());
        // For this one shop URL, the text-replacement script is the last one injected.
        client.onPageFinished(view, "https://www.tiantue.com.cn/mobile/index.php");
        assertEquals(activity.getReplaceAllInnerHTML("天图", "有福微"), loaded());
    }

    @Test
    public void logoRequestsGetAnEmptyResponse() {
        start(PAGE);
        // Only paths ending in logo.png get a response object; null lets other requests load
        // normally.
        assertNotNull(client.shouldInterceptRequest(view, request("https://example.com/img/logo.png")));
        assertNull(client.shouldInterceptRequest(view, request("https://example.com/img/photo.png")));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void marginsFollowThePageAndGotoqq() {
        start(PAGE);
        View web = activity.findViewById(R.id.webview);
        // This site's pages pull the web view up with a negative top margin, and any other page
        // resets it to 0.
        client.onPageStarted(view, "https://m.beibei.com/", null);
        assertEquals(-86, ((RelativeLayout.LayoutParams) web.getLayoutParams()).topMargin);
        client.onPageStarted(view, PAGE, null);
        assertEquals(0, ((RelativeLayout.LayoutParams) web.getLayoutParams()).topMargin);

        start(new Intent().putExtra("url", PAGE).putExtra("gotoqq", true));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.webview).getLayoutParams();
        params.setMargins(0, 20, 0, 20);
        // The margins were set to 20 after start, so zeros after pause and resume show that resume
        // reapplies them when gotoqq is set.
        controller.pause().resume();
        assertEquals(0, params.topMargin);
        assertEquals(0, params.bottomMargin);
    }

    @Test
    public void qqBrowserLabelIsHidden() {
        start(PAGE);
        TextView label = new TextView(activity);
        label.setText("QQ浏览器");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(label);
        // The label is added after start, so zero visibility shows the activity keeps watching the
        // view tree for that text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    public void backKeyGoesBackOrCloses() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        start(PAGE);
        client.onPageStarted(view, PAGE, null);
        // With history available, back calls goBack once and keeps the activity open.
        shadowOf(view).setCanGoBack(true);
        activity.dispatchKeyEvent(back);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(view).setCanGoBack(false);
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());

        start(PAGE);
        // Back closes this cart page even though history exists.
        client.onPageStarted(view, "https://www.tiantue.com.cn/mobile/index.php?app=cart", null);
        shadowOf(view).setCanGoBack(true);
        // A key other than back must not close the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }
}
