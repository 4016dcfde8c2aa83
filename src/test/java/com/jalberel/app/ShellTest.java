/*
 * Tests the activity shell around the site: its layout, WebView settings and user agent, the start
 * URL and open_url handling, crash capture and the report dialog, boot.log breadcrumbs, link and
 * popup routing, page-finish injection, the offline page, back handling, state restore, the file
 * chooser, downloads, page permission requests, the periodic scroll unlock, the notification gate
 * and page diagnostics. Most tests launch through Harness and read boot.log or crash.txt from the
 * same files dir the app writes to.
 */
package com.jalberel.app;

import static com.jalberel.app.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Jobs 1, 2, 4 to 12 and 21: the shell around the site. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds a start intent with an open_url extra. The tests expect the activity to load it only
     * when it is on the site's host.
     */
    private static Intent opening(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_url", url);
    }

    @Test
    public void startBuildsTheShellAndLoadsTheSite() throws Exception {
        // The application's onCreate has already left these breadcrumbs before the test body runs.
        assertTrue(read("boot.log").contains("app_oncreate\nonesignal_ok\n"));
        String phone = "Mozilla/5.0 (Linux; Android 14; Pixel 8; wv) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36";
        // The override makes the default user agent predictable. It is reset in finally so later
        // tests don't inherit it.
        RoboWebSettings.setDefaultUserAgentOverride(phone);
        MainActivity a;
        try {
            a = launch();
        } finally {
            RoboWebSettings.setDefaultUserAgentOverride(null);
        }
        FrameLayout root = (FrameLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The root frame's background must be exactly this opaque ARGB color.
        assertEquals(0xFF0F3460, ((ColorDrawable) root.getBackground()).getColor());
        WebView web = web(a);
        assertTrue(web.getParent() instanceof SwipeRefreshLayout);
        // The progress bar is the root frame's second child, after the swipe layout that holds the
        // WebView.
        ProgressBar bar = (ProgressBar) root.getChildAt(1);
        assertEquals(100, bar.getMax());
        assertFalse(bar.isIndeterminate());
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        // The "; wv" marker is removed and " JalberelApp/1.0" is appended. For this phone string
        // the result is the same string without "; wv", followed by that token.
        assertEquals(phone.replace("; wv", "") + " JalberelApp/1.0", s.getUserAgentString());
        assertNotNull(bridge(a));
        assertEquals("https://shop.example/", shadow(web).getLastLoadedUrl());
        String log = read("boot.log");
        // With no crash recorded, launching resets boot.log, so the app_oncreate breadcrumb
        // written before is gone.
        assertFalse("reset with no crash recorded", log.contains("app_oncreate"));
        assertTrue(log.startsWith("v27_tap1\nloadurl\n") && log.endsWith("geo_perm_startup_ask\n"));
        // The first launch asks for fine location. The second asks for notifications instead,
        // because location is asked only once.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        MainActivity again = launch(opening("https://shop.example/cart/"));
        assertEquals("https://shop.example/cart/", shadow(web(again)).getLastLoadedUrl());
        assertEquals("location is asked once per install", Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);
        // A host that only starts with the site's name is refused, and the home page loads
        // instead.
        assertEquals("https://shop.example/", shadow(web(launch(opening("https://shop.example.evil/")))).getLastLoadedUrl());
    }

    @Test
    public void crashIsRecordedHandedOnAndReportedAtNextStart() throws Exception {
        // The default handler is saved and restored so the capturing handler doesn't leak into
        // other tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        IllegalStateException boom = new IllegalStateException("boom");
        try {
            // The capturing handler is the default when App attaches. The assertion below requires
            // App's handler to pass the same throwable on to it.
            new App().attachBaseContext(app);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertSame(boom, handedOn[0]);
        idle();
        // After the looper runs, a toast ends with the exception's class and message. crash.txt
        // starts with "=== uncaught", a number and the stack trace.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("IllegalStateException: boom"));
        assertTrue(read("crash.txt").matches("(?s)=== uncaught \\d+\njava.lang.IllegalStateException: boom\n.*"));

        // The next launch finds crash.txt and shows a non-cancelable report. Its message joins the
        // boot.log and crash.txt sections with headers.
        launch();
        AlertDialog d = dialog();
        assertTrue(shadowOf(d).getTitle().toString().startsWith("تقرير خطأ"));
        assertFalse(shadowOf(d).isCancelable());
        String report = message(d);
        assertTrue(report.startsWith("-- boot.log --\n") && report.contains("activity_oncreate"));
        assertTrue(report.contains("-- crash.txt --\n=== uncaught"));
        int toasts = ShadowToast.shownToastCount();
        // The positive button copies exactly the report under the label "crash", shows one toast,
        // and deletes both files.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("crash", clip.getDescription().getLabel());
        assertEquals(report, clip.getItemAt(0).getText().toString());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(file("crash.txt").exists() || file("boot.log").exists());
    }

    @Test
    public void skippingTheCrashReportDeletesItAndBootLogKeepsItsTail() throws Exception {
        // A crash file alone is enough to bring up the report. Its negative button deletes both
        // files.
        Files.write(file("crash.txt").toPath(), "=== uncaught 1\n".getBytes(StandardCharsets.UTF_8));
        launch();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(file("crash.txt").exists() || file("boot.log").exists());

        // The file holds 30001 characters. After one breadcrumb only the 15000 b's remain,
        // followed by "next\n", so the oldest text is dropped before the append.
        Files.write(file("boot.log").toPath(), ("a".repeat(15001) + "b".repeat(15000)).getBytes(StandardCharsets.UTF_8));
        App.breadcrumb(app, "next");
        assertEquals("b".repeat(15000) + "next\n", read("boot.log"));
    }

    @Test
    public void linksStayInsideOrOpenOutside() {
        MainActivity a = launch();
        WebView w = web(a);
        WebViewClient c = shadow(w).getWebViewClient();
        // A site subdomain and the Google accounts page stay in the WebView (false). Other hosts
        // open outside as a browsable VIEW intent, and tel: links are handed out too.
        assertFalse(c.shouldOverrideUrlLoading(w, "https://m.shop.example/item/1"));
        assertFalse(c.shouldOverrideUrlLoading(w, "https://accounts.google.com/o/oauth2/auth"));
        assertTrue(c.shouldOverrideUrlLoading(w, "https://xshop.example/"));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://xshop.example/", out.getDataString());
        assertTrue(c.shouldOverrideUrlLoading(w, "tel:0100"));
        assertEquals("tel:0100", shadowOf(a).getNextStartedActivity().getDataString());

        // checkActivities(true) makes startActivity fail when nothing resolves, so the intent:
        // link ends with the "no app" toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(w, "intent://scan#Intent;end"));
        assertEquals("مفيش تطبيق يفتح الرابط ده", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void windowsThePageOpensAreRoutedLikeLinks() {
        MainActivity a = launch();
        WebView w = web(a);
        WebView popup = popup(w);
        WebViewClient pc = shadow(popup).getWebViewClient();
        // A popup's site URL is moved into the main WebView, and a foreign one opens outside.
        assertTrue(pc.shouldOverrideUrlLoading(popup, "https://shop.example/share"));
        assertEquals("https://shop.example/share", shadow(w).getLastLoadedUrl());
        assertTrue(pc.shouldOverrideUrlLoading(popup, "https://wa.example/send"));
        assertEquals("https://wa.example/send", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageFinishHidesProgressAndInjectsOnSitePagesOnly() throws Exception {
        MainActivity a = launch();
        WebView w = web(a);
        RecordingWebView rec = shadow(w);
        ProgressBar bar = find(a.getWindow().getDecorView(), ProgressBar.class, null);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) w.getParent();
        rec.getWebChromeClient().onProgressChanged(w, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        // The scripts are cleared so only the injections from this onPageFinished count.
        rec.scripts.clear();
        rec.getWebViewClient().onPageFinished(w, "https://shop.example/my-account/");
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(swipe.isEnabled());
        String all = String.join("\n", rec.scripts);
        // Each marker stands for one script the app injects on site pages, and the user-id read is
        // one of them.
        for (String part : new String[]{"window.__lavAlertWrap", "window.__lavGsiWrapped", "window.__lavSettWrapped", "var UID"}) {
            assertTrue(part, all.contains(part));
        }
        // Reflection reaches the refresh listener the activity set, so a refresh can be fired
        // without gestures. It must reload exactly once.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, rec.getReloadInvocations());

        rec.scripts.clear();
        rec.getWebViewClient().onPageFinished(w, "https://accounts.google.com/signin");
        // Off-site pages get no scripts. The driver panel turns swipe-to-refresh off.
        assertTrue(rec.scripts.isEmpty());
        rec.getWebViewClient().onPageFinished(w, "https://shop.example/driver-panel/");
        assertFalse(swipe.isEnabled());
    }

    /**
     * A minimal request stub in which only the URL and the main-frame flag vary.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void mainFrameErrorShowsOfflinePageSubResourceDoesNot() {
        WebView w = web(launch());
        WebViewClient c = shadow(w).getWebViewClient();
        // A sub-resource error loads nothing. A main-frame error loads offline HTML whose base URL
        // and retry link point to the site's home page.
        c.onReceivedError(w, request("https://shop.example/logo.png", false), null);
        assertNull(shadow(w).getLastLoadDataWithBaseURL());
        c.onReceivedError(w, request("https://shop.example/", true), null);
        assertEquals("https://shop.example/", shadow(w).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadow(w).getLastLoadDataWithBaseURL().data.contains("<a href='https://shop.example/'>"));
    }

    @Test
    public void backGoesBackThenTwoPressesLeave() {
        MainActivity a = launch();
        RecordingWebView rec = shadow(web(a));
        // When the WebView can go back, back navigates it. Otherwise the first press only toasts,
        // and the second finishes the activity or moves the task back.
        rec.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, rec.getGoBackInvocations());
        rec.setCanGoBack(false);
        a.onBackPressed();
        assertEquals("اضغط رجوع تاني للخروج", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing() || shadowOf(a).isTaskMovedToBack());
        a.onBackPressed();
        assertTrue(a.isFinishing() || shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void newIntentOpensSiteLinksAndStateIsRestored() {
        // Built without Harness.launch, so the permission request stays unanswered; these tests
        // don't need it.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        RecordingWebView rec = shadow(web(c.get()));
        // A site link in a new intent is loaded. A foreign one is ignored, so the last URL stays
        // the same.
        c.newIntent(opening("https://shop.example/orders/9"));
        assertEquals("https://shop.example/orders/9", rec.getLastLoadedUrl());
        c.newIntent(opening("https://evil.example/"));
        assertEquals("https://shop.example/orders/9", rec.getLastLoadedUrl());

        // The history entry gives the saved state a page, and the activity rebuilt from that
        // bundle loads it again.
        rec.pushEntryToHistory("https://shop.example/orders/9");
        Bundle state = new Bundle();
        c.saveInstanceState(state);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals("https://shop.example/orders/9", shadow(web(restored)).getLastLoadedUrl());
    }

    /**
     * Only the mode and the accept types vary; the other members return neutral values.
     */
    private static WebChromeClient.FileChooserParams params(final int mode, final String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserReturnsPickedFilesOrNull() {
        MainActivity a = launch();
        WebView w = web(a);
        final Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        assertTrue(shadow(w).getWebChromeClient().onShowFileChooser(w, cb,
                params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*,.pdf", "video/*")));
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several picks arrive as ClipData, and the callback gets their URIs in item order.
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://f/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://f/2")));
        result.setClipData(clip);
        shadowOf(a).receiveResult(started.intent, android.app.Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{Uri.parse("content://f/1"), Uri.parse("content://f/2")}, got[0]);

        shadow(w).getWebChromeClient().onShowFileChooser(w, cb, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        started = shadowOf(a).getNextStartedActivityForResult();
        assertFalse(started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // A single pick arrives as the result's data URI, without the multiple flag set.
        shadowOf(a).receiveResult(started.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/3")));
        assertArrayEquals(new Uri[]{Uri.parse("content://f/3")}, got[0]);
        shadow(w).getWebChromeClient().onShowFileChooser(w, cb, params(WebChromeClient.FileChooserParams.MODE_OPEN, ".pdf"));
        started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("an extension is no MIME type", "*/*", started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getType());
        // A cancelled pick hands null to the page's callback.
        shadowOf(a).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void downloadsGoToDownloadManagerElseOutside() {
        MainActivity a = launch();
        WebView w = web(a);
        // The site's cookie must travel on the DownloadManager request, together with the
        // WebView's user agent.
        CookieManager.getInstance().setCookie("https://shop.example/", "sid=abc");
        shadow(w).getDownloadListener().onDownloadStart("https://shop.example/files/bill.pdf", "ua",
                "attachment; filename=\"bill.pdf\"", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(0));
        // The file name comes from the Content-Disposition header, and the file goes to the
        // Download directory.
        assertTrue(r.getDestination().toString().endsWith("/Download/bill.pdf"));
        Map<String, String> headers = new HashMap<>();
        for (Pair<String, String> h : r.getRequestHeaders()) headers.put(h.first, h.second);
        assertEquals(Map.of("Cookie", "sid=abc", "User-Agent", w.getSettings().getUserAgentString()), headers);
        assertEquals("بيتم تحميل الملف…", ShadowToast.getTextOfLatestToast());

        // This ftp download is not queued; it is opened outside as a VIEW intent.
        shadow(w).getDownloadListener().onDownloadStart("ftp://files.example/a.zip", "ua", null, "application/zip", 1);
        assertEquals("ftp://files.example/a.zip", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void pagePermissionRequestsAreDeniedAndScrollIsUnstuckWhileResumed() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView w = web(c.get());
        final boolean[] denied = {false};
        // A camera capture request from the page is denied, and grant must never be called.
        shadow(w).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://shop.example/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { fail("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);

        RecordingWebView rec = shadow(w);
        // Resume has already run the unlock script. Over 7 seconds two more run while the activity
        // is resumed, and none run after pause.
        assertTrue(rec.getLastEvaluatedJavascript().contains("'unlocked'"));
        rec.scripts.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(2, rec.scripts.size());
        c.pause();
        rec.scripts.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(rec.scripts.isEmpty());
    }

    @Test
    public void notificationGateStaysUntilNotificationsAreOn() {
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        // With notifications off, a non-cancelable gate shows. Its button opens the app's
        // notification settings, the gate stays through a resume while they are off, and it closes
        // on the first resume after they are on.
        shadowOf(nm).setNotificationsEnabled(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog d = dialog();
        assertEquals("الإشعارات مقفولة", shadowOf(d).getTitle().toString());
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.jalberel.app", settings.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));

        c.pause().resume();
        AlertDialog still = dialog();
        assertTrue(still.isShowing());
        shadowOf(nm).setNotificationsEnabled(true);
        c.pause().resume();
        assertFalse(still.isShowing());
    }

    @Test
    public void diagnosticsFromThePageAreBreadcrumbed() throws Exception {
        MainActivity a = launch();
        // The page text is cut to 140 characters and "sett_" is prefixed. "whoami uid=7 " has 13
        // characters, so 127 r's remain: 13 + 127 = 140.
        bridge(a).logDiag("whoami uid=7 " + "r".repeat(200));
        assertTrue(read("boot.log").endsWith("sett_whoami uid=7 " + "r".repeat(140 - 13) + "\n"));
    }
}
