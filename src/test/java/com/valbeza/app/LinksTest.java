/*
 * Checks how the shell's WebViewClient and the open_external command route links. Loads on the
 * app's own hosts stay in the view, and tapped links elsewhere open in a Custom Tab styled from
 * the shell's bar colours. Untapped main-frame loads that leave the app are blocked without
 * starting anything. Other tests cover page start and finish tracking, back handling, the offline
 * page loaded on main-frame failures, and VIEW intents reaching a running or a cold-started
 * activity. Every test instance builds its own PageHarness, and `started` records the intents the
 * activity launches.
 */
package com.valbeza.app;

import static com.valbeza.app.PageHarness.json;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.Uri;
import android.webkit.*;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    final PageHarness app = new PageHarness();
    final YnShell shell = app.activity.shell;
    final RustWebView view = shell.webView;
    final WebViewClient client = view.getWebViewClient();
    final ShadowActivity started = shadowOf(app.activity);

    /**
     * Builds a minimal request for the client callbacks: only the URL, frame and gesture flags
     * vary; it is never a redirect, always a GET, and has no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Only the status matters here; the reason phrase and the null body are not what these checks
     * look at.
     */
    static WebResourceResponse http(int status) {
        return new WebResourceResponse("text/html", "UTF-8", status, "-", null, null);
    }

    /**
     * Returns what shouldOverrideUrlLoading answers: false lets the view load the URL, true means
     * the shell handled or blocked it.
     */
    boolean navigate(String url, boolean mainFrame, boolean gesture) {
        return client.shouldOverrideUrlLoading(view, request(url, mainFrame, gesture));
    }

    @Test
    public void appUrlsStayAndTappedLinksOpenInACustomTab() {
        // The package manager is set up so that only org.browser handles http VIEW intents, while
        // both packages expose a Custom Tabs service, so the tab is expected to go to org.browser.
        ShadowPackageManager pm = shadowOf(app.activity.getPackageManager());
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, web);
        for (String pkg : new String[] {"com.android.chrome", "org.browser"}) {
            ComponentName tabs = new ComponentName(pkg, pkg + ".Tabs");
            pm.addServiceIfNotPresent(tabs);
            pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
        // A tapped main-frame link to the mirror host and a sub-frame load to another host both
        // stay in the view.
        assertFalse(navigate("https://app-mirror.example/post/1", true, true));
        assertFalse(navigate("https://else.example/frame", false, true));
        // Without a gesture, the test expects a main-frame load to be blocked if it changes the
        // scheme, adds a port or user info, or leaves the app's hosts, and none of these may start
        // an activity.
        for (String url : new String[] {"http://app-host.example/", "https://app-host.example:8443/",
                "https://me@app-host.example/", "https://else.example/"}) {
            assertTrue(url, navigate(url, true, false));
        }
        assertNull(started.getNextStartedActivity());
        // The bar colours are stored without alpha, and the tab extras are expected to carry them
        // opaque, so 0x123456 becomes 0xff123456.
        shell.statusBarColor = 0x123456;
        shell.navigationBarColor = 0x654321;
        shell.systemBarBackground = 0xff000000;
        assertTrue(navigate("https://else.example/a", true, true));
        Intent tab = started.getNextStartedActivity();
        assertEquals("https://else.example/a", tab.getDataString());
        assertEquals("org.browser", tab.getPackage());
        assertEquals(0xff123456, tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        assertEquals(0xff654321, tab.getIntExtra("androidx.browser.customtabs.extra.NAVIGATION_BAR_COLOR", 0));
        // Colour scheme 2 is expected alongside the black system bar background set above.
        assertEquals(2, tab.getIntExtra("androidx.browser.customtabs.extra.COLOR_SCHEME", 0));
        // The tab sends the device's default locale as an Accept-Language header through the
        // browser headers bundle.
        assertEquals(Locale.getDefault().toLanguageTag(),
                tab.getBundleExtra("com.android.browser.headers").getString("Accept-Language"));
    }

    @Test
    public void openExternalRulesAndFailures() throws Exception {
        // An app-host link is refused without a toast, while each failure after it shows one,
        // which is why four toasts are counted at the end.
        assertEquals("Example links belong in the app.", app.error("open_external", json("url", "https://app-host.example/x")));
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("Invalid web link.", app.error("open_external", json("url", "https://me@else.example/")));
        assertEquals("Unsupported link type.", app.error("open_external", json("url", "ftp://else.example/f")));
        // A mailto link is accepted and launched as a browsable VIEW intent.
        app.result("open_external", json("url", "mailto:a@else.example"));
        Intent mail = started.getNextStartedActivity();
        assertEquals("mailto:a@else.example", mail.getDataString());
        assertTrue(mail.hasCategory(Intent.CATEGORY_BROWSABLE));
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // https link fails with the no-app message.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        app.error("open_external", json("url", "https://else.example/"));
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
        // A tapped tel link is handled by the shell (true), fails the same way and adds the fourth
        // toast, and nothing is started.
        assertTrue(navigate("tel:123", true, true));
        assertEquals(4, ShadowToast.shownToastCount());
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void pageStatesAndOfflinePage() throws Exception {
        // The retry URL contains an ampersand and quotes so the offline page's escaping can be
        // checked.
        String retry = "https://app-host.example/feed?a=1&b=\"2\"";
        app.call("hello");
        client.onPageStarted(view, retry, null);
        // Starting a page on the app host drops the bridge responder that the hello call set up.
        assertNull(shell.bridgeResponder);
        client.onPageStarted(view, "https://else.example/", null);
        // A page start on another host leaves currentUrl at the last app URL.
        assertEquals(retry, shell.currentUrl);
        shadowOf(view).setCanGoBack(true);
        client.doUpdateVisitedHistory(view, retry, false);
        // The back callback follows canGoBack both when history updates and when a page finishes.
        assertTrue(shell.backCallback.enabled);
        shadowOf(view).setCanGoBack(false);
        client.onPageFinished(view, retry);
        assertFalse(shell.backCallback.enabled);

        // A sub-frame error and a 404 on the main frame are both expected to leave the view
        // without an offline page.
        client.onReceivedError(view, request(retry + "#img", false, false), null);
        client.onReceivedHttpError(view, request(retry, true, false), http(404));
        assertNull(shadowOf(view).getLastLoadDataWithBaseURL());
        // A fresh page and a new hello give the shell a responder again before the failure below.
        app.newPage();
        app.call("hello");
        client.onReceivedHttpError(view, request(retry, true, false), http(503));
        ShadowWebView.LoadDataWithBaseURL offline = shadowOf(view).getLastLoadDataWithBaseURL();
        // The offline page is loaded under its own base URL, and its retry link holds the failed
        // URL HTML-escaped: & becomes &amp; and each quote becomes &quot;.
        assertEquals("https://offline.invalid/", offline.baseUrl);
        assertTrue(offline.data.contains("href=\"https://app-host.example/feed?a=1&amp;b=&quot;2&quot;\""));
        // Loading the offline page drops the bridge responder again.
        assertNull(shell.bridgeResponder);
        client.onReceivedError(view, request(retry, true, false), null);
        // A main-frame network error loads a new offline page, and the reassignment keeps the
        // latest one for the SSL check below.
        assertNotSame(offline, offline = shadowOf(view).getLastLoadDataWithBaseURL());
        boolean[] cancelled = {false};
        // An SSL error is expected to cancel the request and also load the offline page.
        client.onReceivedSslError(view, new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertNotSame(offline, shadowOf(view).getLastLoadDataWithBaseURL());
    }

    @Test
    public void appLinkIntentsLoadInTheView() {
        // A VIEW intent for an app link delivered to the running activity is loaded once the
        // posted work runs.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-mirror.example/post/1")));
        PageHarness.idle();
        assertEquals("https://app-mirror.example/post/1", shadowOf(view).getLastLoadedUrl());
        // A VIEW intent to another host and a SEND intent are both expected to leave the loaded
        // URL unchanged.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://else.example/post/2")));
        app.controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("https://app-host.example/post/3"))
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        PageHarness.idle();
        assertEquals("https://app-mirror.example/post/1", shadowOf(view).getLastLoadedUrl());
        // A cold launch loads its app link; any other link loads the start page.
        for (String[] launch : new String[][] {{"https://app-host.example/post/77", "https://app-host.example/post/77"},
                {"https://else.example/post/77", "https://app-host.example/"}}) {
            // Each cold launch builds a new activity from the given intent.
            PageHarness cold = new PageHarness(new Intent(Intent.ACTION_VIEW, Uri.parse(launch[0])));
            assertEquals(launch[1], shadowOf(cold.activity.shell.webView).getLastLoadedUrl());
        }
    }
}
