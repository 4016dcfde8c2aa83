/*
 * Hosts the shop site in a full-screen WebView, wrapped in pull-to-refresh with a thin progress
 * bar on top, and keeps navigation on the site's host and Google account hosts while handing other
 * hosts and schemes to outside apps. After each site page finishes loading, scripts are injected
 * that reroute location alerts and the site's Google login trigger to the LavApp bridge, add
 * notification-sound entries and read the user id. Google login runs natively: the ID token is
 * posted from page context to the site's google-login endpoint, and the reply, returned through
 * the bridge, navigates, opens a native registration form, or offers the in-WebView login through
 * the saved fallback URL. Page geolocation requests pass through a permission and
 * location-services gate that shares geoCallback, geoOrigin and a two-minute quiet window after
 * denials. Startup also shows any saved crash report, checks a version file for a newer build, and
 * asks for notification permission before location permission.
 */
package com.jalberel.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * WebView shell that loads the site inside a native container.
 */
public class MainActivity extends Activity {

    /**
     * Package-private host that every "is this our site" test compares against: a host counts when
     * it equals this value or ends with "." plus it. So "m.shop.example" matches, while
     * "evilshop.example" does not.
     */
    static final String SITE_HOST = "shop.example";
    /**
     * Also used as a prefix filter for "open_url" extras in onCreate and onNewIntent, and as the
     * base URL of the offline page.
     */
    private static final String HOME_URL = "https://" + SITE_HOST + "/";
    /**
     * Fetched by checkForUpdate with a timestamp query appended, so each check gets its own URL.
     */
    private static final String VERSION_JSON =
            "https://" + SITE_HOST + "/wp-content/uploads/app/version.json";
    // OAuth "Web application" client ID, requested as the ID token audience.
    private static final String WEB_CLIENT_ID =
            "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Request codes shared by onActivityResult and onRequestPermissionsResult, which dispatch on
     * them. They must stay distinct from each other, or one result would be handled as another.
     */
    private static final int REQ_FILE = 1001;
    private static final int REQ_GEO = 1002;
    private static final int REQ_GPS_PANEL = 1003;
    private static final int REQ_GSI = 1004;
    private static final int REQ_GEO_STARTUP = 1005;
    private static final int REQ_NOTIF = 4102;

    /**
     * Package-private and set to null in onDestroy. Code that may run after destruction, such as
     * onNewIntent, copies it to a local and checks it for null.
     */
    WebView web;
    // Location prompt state: quiet window after a denial, last user tap on the page
    private long geoQuietUntil = 0;
    /**
     * Updated on every ACTION_DOWN on the page. handleSiteGeoFailure lets a location failure
     * through the quiet window only when this is at most 3000 ms old.
     */
    private long lastWebTapAt = 0;
    /**
     * Becomes true on the first cancel of the system location-services panel, so the explanation
     * dialog is shown once. It is reset by a later OK or by a second cancel.
     */
    private boolean geoExplainShown = false;
    /**
     * The single notification-gate dialog. checkNotifGate reuses it instead of stacking copies and
     * dismisses it once notifications are on.
     */
    private AlertDialog notifDialog = null;
    /**
     * Kept so page-finish and error handlers can stop the refresh spinner and enable or disable
     * pull-to-refresh for each URL.
     */
    private SwipeRefreshLayout swipe;
    private ProgressBar progress;
    /**
     * Callback of the one open file chooser. It must receive exactly one value, either the chosen
     * URIs or null, before WebView will open another chooser.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Pending WebView geolocation request, paired with geoOrigin below. grantGeo and denyGeo
     * answer it and clear both, so each request is answered at most once.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * Time of the last back press on the first page; onBackPressed compares against it for the
     * double-press exit.
     */
    private long lastBackAt = 0;
    String osUid = null;
    private String pendingUrl = null;
    private boolean updateDialogShown = false; // offer the update once per session
    /**
     * Bound to the main looper, so the periodic scroll check runs on the UI thread, where WebView
     * calls must be made.
     */
    private final Handler scrollWatch = new Handler(Looper.getMainLooper());
    // Periodically release a page scroll lock left behind by a closed overlay
    private final Runnable scrollWatchTick = new Runnable() {
        // Reposts itself every 3000 ms. The chain is removed in onPause and restarted in onResume,
        // so it only runs while the activity is in the foreground.
        @Override public void run() {
            unstickScroll();
            scrollWatch.postDelayed(this, 3000);
        }
    };
    /**
     * Filled by handleGoogleSignInResult. The email and name prefill the registration form, and
     * the ID token is sent again by submitGoogleRegistration.
     */
    private String lastGoogleEmail, lastGoogleIdToken, lastGoogleName;  // native Google sign-in
    // Intercepted Google auth URL; reloaded in the WebView if native sign-in fails.
    private String googleFallbackUrl;
    /**
     * One-shot flag. fallbackGoogleLogin sets it just before loading the auth URL, and the first
     * interceptGoogleAuth call clears it and lets that load continue instead of starting native
     * sign-in again.
     */
    private boolean googleFallbackLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the whole view tree in code. A FrameLayout holds the refresh layout, which wraps
        // the WebView, with the progress bar added afterwards so it draws on top.
        super.onCreate(savedInstanceState);
        App.breadcrumb(this, "activity_oncreate");
        // Runs before any view exists. It only reads files and shows a dialog, which appears over
        // the content set later in this method.
        showCrashIfAny();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getResources().getColor(R.color.brand));
        web = new WebView(this);
        swipe = new SwipeRefreshLayout(this);
        swipe.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The refresh spinner cycles through these colours on a white disc set on the next line.
        swipe.setColorSchemeColors(0xFF0F3460, 0xFF183153, 0xFF0F3460);
        swipe.setProgressBackgroundColorSchemeColor(0xFFFFFFFF);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                App.breadcrumb(MainActivity.this, "ptr_reload");
                // A pull triggers a plain reload. onPageFinished or onReceivedError then stops the
                // spinner.
                web.reload();
            }
        });
        root.addView(swipe, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        // Converts 3 dp to whole pixels. For example, a density of 2.75 gives 8.25, truncated to 8
        // px.
        int barH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, getResources().getDisplayMetrics());
        root.addView(progress, new FrameLayout.LayoutParams(MATCH_PARENT, barH));
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // Together with the next setting, this lets page scripts open windows, which WebView then
        // routes to Chrome.onCreateWindow.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // Pages loaded over https may not load http subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Drops the "; wv" token and appends JalberelApp/1.0. Downloads reuse this exact string for
        // their User-Agent header.
        s.setUserAgentString(s.getUserAgentString().replace("; wv", "") + " JalberelApp/1.0");
        // Safe Browsing can only be switched on from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(true);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Cookies set by other hosts are kept as well as the site's own, for example during the
        // Google account pages the WebView is allowed to load.
        cm.setAcceptThirdPartyCookies(web, true);
        // Exposes LavBridge to page scripts as window.LavApp. Every injected script reports back
        // through this name.
        web.addJavascriptInterface(new LavBridge(), "LavApp");
        // Returning false leaves the touch to the WebView. The listener only timestamps the tap.
        web.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) lastWebTapAt = System.currentTimeMillis();
                return false;
            }
        });
        // Navigation routing and script injection (Client), page-level prompts and windows
        // (Chrome), and file downloads (Downloads) are handled by three inner classes.
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        web.setDownloadListener(new Downloads());
        setupOneSignal();
        App.resetLogIfNoCrash(this);
        App.breadcrumb(this, "v27_tap1");
        LavSounds.applySettings(this);
        // Returns at once. The network check runs on its own thread.
        checkForUpdate();
        // Only one permission request can be pending, so on SDK 33+ the location ask waits for
        // the notification answer (onRequestPermissionsResult).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
        } else askLocationAtStartup();
        // With saved state, the back/forward history and current page come back from the bundle
        // and no URL is loaded.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            String openUrl = getIntent() != null ? getIntent().getStringExtra("open_url") : null;
            web.loadUrl(openUrl == null || !openUrl.startsWith(HOME_URL) ? HOME_URL : openUrl);
            App.breadcrumb(this, "loadurl");
        }
    }

    /**
     * Called from onCreate below API 33, or after the notification permission result. The
     * "geo_asked_startup" flag is saved before the request, so even a dismissed prompt is not
     * repeated on later starts; handleSiteGeoFailure reads the same flag.
     */
    private void askLocationAtStartup() {
        // Ask for location once at first start
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasLocation()
                && !getSharedPreferences("lav", MODE_PRIVATE).getBoolean("geo_asked_startup", false)) {
            getSharedPreferences("lav", MODE_PRIVATE).edit().putBoolean("geo_asked_startup", true).apply();
            App.breadcrumb(this, "geo_perm_startup_ask");
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_GEO_STARTUP);
        }
    }

    // Show the last crash report (with the boot log) so it can be copied for support.
    private void showCrashIfAny() {
        // Any failure while reading or showing is swallowed, so a broken report never stops
        // startup.
        try {
            File crash = new File(getFilesDir(), "crash.txt");
            File boot = new File(getFilesDir(), "boot.log");
            // Only a non-empty crash.txt triggers the dialog; boot.log on its own is never shown.
            if (!crash.exists() || crash.length() == 0) return;
            StringBuilder sb = new StringBuilder();
            // boot.log is placed first so the report reads in time order, and a file that is
            // missing is skipped.
            for (File f : new File[]{boot, crash}) {
                if (!f.exists()) continue;
                sb.append("-- ").append(f.getName()).append(" --\n");
                // Each file contributes at most its first 12000 bytes. The min keeps the int cast
                // in range, and a single read may return fewer bytes, which n records.
                byte[] buf = new byte[(int) Math.min(f.length(), 12000L)];
                FileInputStream in = new FileInputStream(f);
                int n = in.read(buf);
                in.close();
                if (n > 0) sb.append(new String(buf, 0, n, "UTF-8"));
                sb.append('\n');
            }
            final String report = sb.toString();
            // Cannot be cancelled, so the dialog closes only through one of its two buttons.
            new AlertDialog.Builder(this)
                .setTitle("تقرير خطأ (ابعته للدعم)")
                .setMessage(report)
                .setPositiveButton("نسخ", new CopyCrashReportListener(this, report))
                .setNegativeButton("تخطي", new SkipCrashReportListener(this))
                .setCancelable(false)
                .show();
        } catch (Throwable ignore) {}
    }

    /**
     * Package-private. Each delete sits in its own try, so a failure on crash.txt still lets
     * boot.log be removed.
     */
    final void cleanupReports() {
        try { new File(getFilesDir(), "crash.txt").delete(); } catch (Throwable ignore) {}
        try { new File(getFilesDir(), "boot.log").delete(); } catch (Throwable ignore) {}
    }

    // Background check of the published version.json; offers the newer build when its versionCode is higher.
    private void checkForUpdate() {
        // Runs off the UI thread, because the connection and reads block for up to the 8000 ms
        // timeouts set below.
        new Thread(new Runnable() { @Override public void run() {
            HttpURLConnection c = null;
            try {
                // The timestamp query, together with disabling caches and the no-cache header,
                // keeps proxies and the HTTP cache from returning an old version file.
                c = (HttpURLConnection) new URL(VERSION_JSON + "?t=" + System.currentTimeMillis()).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setUseCaches(false);
                c.setRequestProperty("Cache-Control", "no-cache");
                // Any non-200 reply ends the check silently; no dialog is shown.
                if (c.getResponseCode() != 200) { c.disconnect(); return; }
                InputStream in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                in.close();
                c.disconnect();
                JSONObject j = new JSONObject(new String(out.toByteArray(), "UTF-8"));
                // A missing or non-numeric "versionCode" becomes 0, which is not higher than any
                // installed positive code, so no dialog appears.
                int code = j.optInt("versionCode", 0);
                final String name = j.optString("versionName", "");
                // When the file has no "url", the default APK path on the site is offered.
                final String url = j.optString("url", "https://" + SITE_HOST + "/wp-content/uploads/app/app.apk");
                // Compares against the installed versionCode. For example, a file saying 28 with
                // 27 installed shows the dialog, while 27 or lower does nothing.
                if (code > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
                    App.breadcrumb(MainActivity.this, "update_available_" + code);
                    // Dialogs must be built on the UI thread. showUpdateDialog also checks
                    // isFinishing, in case the activity closed while the request ran.
                    runOnUiThread(new Runnable() { @Override public void run() { showUpdateDialog(name, url); } });
                }
            } catch (Throwable ignore) {
            } finally {
                // A failed or timed-out read still releases the connection and its stream.
                if (c != null) c.disconnect();
            }
        }}).start();
    }

    /**
     * Shown at most once per activity instance: updateDialogShown is set before the dialog appears
     * and is never reset.
     */
    void showUpdateDialog(String versionName, final String url) {
        if (updateDialogShown || isFinishing()) return;
        updateDialogShown = true;
        new AlertDialog.Builder(this)
            .setTitle("تحديث جديد متاح")
            .setMessage("في نسخة أحدث من تطبيق مرسال"
                + (versionName.length() > 0 ? " (" + versionName + ")" : "")
                + ". نزّلها عشان تاخد آخر التحسينات.")
            .setPositiveButton("تنزيل", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    try {
                        // Hands the APK URL to whatever app handles ACTION_VIEW, usually a
                        // browser. If no app can open it, the error is ignored.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Throwable ignore) {}
                }
            })
            .setNegativeButton("لاحقًا", null)
            .show();
    }

    private void setupOneSignal() {}

    // Read the logged-in user id from the page (inline script or localStorage).
    private void syncOneSignal() {
        // Searches inline scripts for "var UID = '<digits>'" or a OneSignal.login call with
        // digits, then falls back to localStorage "lav_os_uid", and returns '' on any error.
        // evaluateJavascript passes the result JSON-encoded, so a page with var UID = '42'
        // delivers "\"42\"" to OneSignalUserSync.
        web.evaluateJavascript(
            "(function(){try{var uid='';var s=document.scripts;for(var i=0;i<s.length;i++){"
            + "  var t=s[i].textContent||'';  var m=t.match(/var UID\\s*=\\s*'(\\d+)'/);"
            + "  if(!m){m=t.match(/OneSignal\\.login\\(['\\\"]?(\\d+)/);}  if(m){uid=m[1];break;}}"
            + "if(!uid){try{uid=localStorage.getItem('lav_os_uid')||''}catch(e){}}return uid;}catch(e){return ''}})()",
            new OneSignalUserSync(this));
    }

    // Pull-to-refresh stays off on the delivery / driver panel and live-map pages.
    private boolean isPtrExcluded(String u) {
        if (u == null) return true;              // no URL yet → keep PTR off
        u = u.toLowerCase(Locale.US);
        return u.contains("%d8%af%d9%84%d9%8a%d9%81%d8%b1%d9%8a")   // دليفري (URL-encoded)
                || u.contains("driver-panel") || u.contains("sawaq") || u.contains("live-map");
    }

    /** Reroute the site's GPS/settings alert() calls to the native handler. */
    private void injectAlertWrap() {
        // The window flag makes repeated injections on the same document a no-op. Alerts whose
        // text carries one of the location phrases go to LavApp.geoAlert and never reach the
        // native alert; all other alerts reach the saved original. onJsAlert applies the same
        // phrase test to alerts that get through.
        web.evaluateJavascript(
            "(function(){try{if(window.__lavAlertWrap)return 'has';window.__lavAlertWrap=1;"
            + "var orig=window.alert.bind(window);"
            + "window.alert=function(m){var s=String(m);"
            + "if(s.indexOf('تحديد الموقع')>=0||s.indexOf('GPS')>=0||s.indexOf('إعدادات المتصفح')>=0){"
            + "if(window.LavApp&&window.LavApp.geoAlert){window.LavApp.geoAlert(s);return;}}"
            + "orig(s);};"
            + "return 'ok'}catch(e){return 'err'}})()", null);
    }

    /** The site reported a geolocation failure. Within the quiet window only a
     *  recent tap gets through; then grant, ask for permission, or offer settings. */
    private void handleSiteGeoFailure() {
        // Example: a denial at t=0 sets the quiet window to end at 120000. A failure at t=60000
        // with the last tap at 58500 (1500 ms earlier) goes on, while one with the last tap at
        // 50000 returns silently.
        long now = System.currentTimeMillis();
        if (now < geoQuietUntil) {
            if (now - lastWebTapAt > 3000) return;   // quiet window, no recent tap
            App.breadcrumb(this, "geo_quiet_bypass_tap");
        }
        // With permission already held, only location services can be missing, so the services
        // check runs next.
        if (hasLocation()) {
            invokeGeoWhenGpsOn();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No rationale for either permission happens both before the first ask and after
            // "don't ask again". The startup flag on the next line tells these two cases apart.
            boolean never = !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
            // Already asked at startup and no rationale → the system won't prompt again
            boolean canAsk = !(getSharedPreferences("lav", MODE_PRIVATE).getBoolean("geo_asked_startup", false) && never);
            if (canAsk) {
                App.breadcrumb(this, "geo_perm_ask_from_alert");
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_GEO);
            } else {
                offerGeoSettings();
            }
        } else {
            // Before API 23, permissions are granted at install time, so only the services check
            // remains.
            invokeGeoWhenGpsOn();
        }
    }

    // Google sign-in hosts the WebView may load
    private boolean isAuthHost(String h) {
        // Matches on a prefix, so any host that begins with "accounts.google." counts, whatever
        // the domain ending.
        if (h == null) return false;
        h = h.toLowerCase();
        return h.startsWith("accounts.google.");
    }

    // Route a URL: same-site/auth stay in WebView, everything else opens outside
    // (returns true = handled)
    private boolean handleUrl(Uri uri) {
        // The return value follows the shouldOverrideUrlLoading contract: true means the WebView
        // does not load the URL itself.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (!(scheme.equals("http") || scheme.equals("https"))) {
            openExternal(uri);                      // tel:, mailto:, intent:, etc.
            return true;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        // Covers the site host and any of its subdomains. A Google auth trigger there is taken
        // over before the WebView navigates.
        if (host.equals(SITE_HOST) || host.endsWith("." + SITE_HOST)) {
            if (interceptGoogleAuth(uri)) return true;   // native GSI handles it, don't navigate
            return false;                            // open within WebView
        }
        // Google account pages stay inside the WebView, so the web login fallback can finish
        // there.
        if (isAuthHost(host)) return false;
        openExternal(uri);                           // other hosts → external browser/app
        return true;
    }

    /**
     * getQueryParameter throws on URIs that are not hierarchical, such as "mailto:", and the catch
     * turns that into false. The value "google" in any letter case matches.
     */
    private static boolean isGoogleAuthUrl(Uri u) {
        try {
            String v = u.getQueryParameter("SuperSocializerAuth");
            return v != null && v.equalsIgnoreCase("Google");
        } catch (Throwable t) { return false; }
    }

    // Intercept the site's Google sign-in trigger (?SuperSocializerAuth=Google)
    // and hand off to native Google Sign-In instead of the WebView OAuth redirect.
    // Returns true if the URL was a Google auth trigger and we took over.
    private boolean interceptGoogleAuth(Uri u) {
        // Reached from both shouldOverrideUrlLoading (through handleUrl) and onPageStarted, so a
        // trigger is caught even when the load skipped the override hook.
        if (!isGoogleAuthUrl(u)) return false;
        // The fallback reload reaches this check once. Clearing the flag here means any later
        // trigger goes native again.
        if (googleFallbackLoading) { googleFallbackLoading = false; return false; } // fallback reload → let the WebView OAuth proceed
        App.breadcrumb(this, "gsi_intercept");
        startNativeGoogleLogin(u.toString());
        return true;
    }

    // Wrap the site's Google login trigger (theChampInitiateLogin) and popup
    // opener (theChampLoginPopup) so a Google login goes to native Sign-In via
    // LavApp.googleLogin(). Called on every page finish; errors fall back to the
    // site's original handler.
    private void injectGsiWrap() {
        // Only wraps functions that exist when the page finishes. The passed value is the current
        // page's URL; LavBridge.googleLogin turns it into the auth URL used as the fallback. The
        // window flag keeps repeated injections from wrapping the wrappers.
        web.evaluateJavascript(
            "(function(){try{if(window.__lavGsiWrapped)return '1';window.__lavGsiWrapped=1;"
            + "if(typeof window.theChampInitiateLogin==='function'){var orig=window.theChampInitiateLogin;"
            + "window.theChampInitiateLogin=function(e,a){try{if(a==='google'&&window.LavApp){window.LavApp.googleLogin(String(location.href));return;}}catch(err){}"
            + "return orig(e,a);};}"
            + "if(typeof window.theChampLoginPopup==='function'){var origP=window.theChampLoginPopup;"
            + "window.theChampLoginPopup=function(u){try{if(u&&String(u).indexOf('SuperSocializerAuth=Google')>=0&&window.LavApp){window.LavApp.googleLogin(String(location.href));return;}}catch(err){}"
            + "return origP(u);};}"
            + "return '1';}catch(e){return '0'}})()", null);
    }

    // Native Google Sign-In. Signs out first so the account picker always
    // appears; the result goes to handleGoogleSignInResult().
    private void startNativeGoogleLogin(final String loginUrl) {
        // Stored before any check, so every failure dialog below can offer the web login for this
        // same URL.
        googleFallbackUrl = loginUrl;   // kept for the web fallback if this fails
        // Check Play services before touching the SDK; report the code if unavailable.
        try {
            GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
            // A non-SUCCESS result code goes to the problem dialog, which picks its advice text by
            // that code.
            int avail = gaa.isGooglePlayServicesAvailable(this);
            if (avail != ConnectionResult.SUCCESS) {
                App.breadcrumb(this, "gsi_no_play_services_" + avail);
                App.logError(this, "gsi_play_services", new Exception("Play services unavailable, code=" + avail));
                showGsiProblemDialog(avail, null);
                return;
            }
            // Fails fast through the catch below, which shows the problem dialog with -9000.
            if (WEB_CLIENT_ID.contains("PLACEHOLDER")) throw new IllegalStateException("no client id");
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(WEB_CLIENT_ID)
                    .requestEmail().build();
            final GoogleSignInClient client = GoogleSignIn.getClient(this, gso);
            // Clear any cached account before the picker opens.
            App.breadcrumb(this, "gsi_signout_before_prompt");
            // onComplete fires whether the sign-out succeeded or failed, so the picker opens in
            // both cases.
            client.signOut().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                    @Override public void onComplete(com.google.android.gms.tasks.Task<Void> t) {
                        try {
                            // The picker's answer comes back in onActivityResult under REQ_GSI,
                            // which calls handleGoogleSignInResult.
                            startActivityForResult(client.getSignInIntent(), REQ_GSI);
                            App.breadcrumb(MainActivity.this, "gsi_prompt_shown");
                        } catch (Throwable e) {
                            App.logError(MainActivity.this, "gsi_start", e);
                            showGsiProblemDialog(-9000, e);
                        }
                    }
                });
        } catch (Throwable e) {
            App.logError(this, "gsi_start", e);
            // -9000 marks a local start error. It matches no case in showGsiProblemDialog, so the
            // generic advice is shown.
            showGsiProblemDialog(-9000, e);
        }
    }

    // Fall back to the site's web Google login inside the WebView.
    private void fallbackGoogleLogin() {
        // The flag is set before loadUrl so interceptGoogleAuth lets this load through. The URL is
        // cleared afterwards in every case, so a second fallback needs a new sign-in attempt.
        try { if (googleFallbackUrl != null) { googleFallbackLoading = true; web.loadUrl(googleFallbackUrl); } }
        catch (Throwable ignore) {}
        googleFallbackUrl = null;
    }

    // Breadcrumb the reason before falling back.
    private void fallbackGoogleLoginLogged(String reason) {
        App.breadcrumb(this, "gsi_fallback_" + reason);
        fallbackGoogleLogin();
    }


    /** Escape a string for single-quoted JS embedding (also strips newlines). */
    private static String jsStr(String s) {
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again. For example, "O'Neil" plus a newline becomes "O\'Neil ". U+2028 and U+2029 also
        // become spaces, because older JavaScript engines treat them as line breaks inside string
        // literals.
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", " ").replace("\r", " ").replace("\u2028", " ").replace("\u2029", " ");
    }

    /**
     * The stroke is at least 1 px. At a density of 0.75, 1.5 dp gives 1.125, which becomes 1 px;
     * at a density of 3 it gives 4 px.
     */
    private static android.graphics.drawable.GradientDrawable regFieldBg(float dp) {
        android.graphics.drawable.GradientDrawable b = new android.graphics.drawable.GradientDrawable();
        b.setColor(0xFFFFFFFF); b.setCornerRadius(12f * dp); b.setStroke(Math.max(1, (int)(1.5f * dp)), 0xFFD9DEEA);
        return b;
    }

    // Native registration form for a new Google account (name + mandatory phone);
    // on success the server logs the user straight in.
    private boolean regDialogShowing = false;
    /**
     * Keep what the user typed, so a server rejection can reopen the form with the same values.
     * They are cleared only after a successful registration.
     */
    private String lastRegName, lastRegPhone;   // survive a failed-submit reopen
    /**
     * errMsg is null on the first show. handleGoogleRegisterResult passes the server-derived
     * message when it reopens the form, and regDialogShowing stops a second copy while one is
     * open.
     */
    private void showGoogleRegistrationDialog(String errMsg) {
        if (isFinishing() || regDialogShowing) return;
        regDialogShowing = true;
        App.breadcrumb(this, "v23_reg3");
        final AlertDialog dlg;
        float dp = getResources().getDisplayMetrics().density;
        // Truncates the density to a whole step of at least 1. For example, a density of 2.75
        // gives 2, so 22*u becomes 44 px of padding.
        int u = Math.max(1, (int) dp);   // whole-number density step used for sizes

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Right-to-left layout puts the labels and fields in reading order for the Arabic text.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(22*u, 18*u, 22*u, 10*u);

        TextView title = new TextView(this);
        title.setText("إتمام التسجيل"); title.setTextColor(0xFF1B2430); title.setTextSize(19); title.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(title);

        TextView email = new TextView(this);
        email.setText("✓  تم تأكيد حساب جوجل:  " + (lastGoogleEmail != null ? lastGoogleEmail : ""));
        email.setTextColor(0xFF1B7F4B); email.setTextSize(13);
        LinearLayout.LayoutParams epl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        epl.setMargins(0, 4*u, 0, 10*u); email.setLayoutParams(epl);
        root.addView(email);

        TextView sub = new TextView(this);
        sub.setText("كمّل بياناتك مرة واحدة وهتدخل حسابك على طول."); sub.setTextColor(0xFF6B7482); sub.setTextSize(13);
        LinearLayout.LayoutParams spl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        spl.setMargins(0, 0, 0, 14*u); sub.setLayoutParams(spl);
        root.addView(sub);

        final TextView err = new TextView(this);
        err.setTextColor(0xFFB3261E); err.setTextSize(13);
        android.graphics.drawable.GradientDrawable errBg = new android.graphics.drawable.GradientDrawable();
        errBg.setColor(0xFFFDECEA); errBg.setCornerRadius(10f*dp); err.setBackground(errBg);
        err.setPadding(12*u, 8*u, 12*u, 8*u);
        LinearLayout.LayoutParams errl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        errl.setMargins(0,0,0,10*u); err.setLayoutParams(errl);
        // The error box takes no space until there is a message. The save handler makes it visible
        // on local validation errors.
        if (errMsg != null) err.setText(errMsg); else err.setVisibility(View.GONE);
        root.addView(err);

        TextView nameLbl = new TextView(this);
        nameLbl.setText("الاسم"); nameLbl.setTextColor(0xFF2A3342); nameLbl.setTextSize(13); nameLbl.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); nlp.setMargins(0,0,0,6*u); nameLbl.setLayoutParams(nlp);
        root.addView(nameLbl);

        final EditText nameIn = new EditText(this);
        nameIn.setHint("اكتب اسمك"); nameIn.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameIn.setBackground(regFieldBg(dp)); nameIn.setPadding(14*u,0,14*u,0); nameIn.setTextSize(15);
        LinearLayout.LayoutParams nip = new LinearLayout.LayoutParams(MATCH_PARENT, 48*u); nip.setMargins(0,0,0,14*u); nameIn.setLayoutParams(nip);
        // A name typed in an earlier attempt wins over the Google display name; with neither, the
        // field starts empty.
        if (lastRegName != null) nameIn.setText(lastRegName); else if (lastGoogleName != null) nameIn.setText(lastGoogleName);
        // Puts the cursor after any prefilled text.
        nameIn.setSelection(nameIn.getText().length());
        root.addView(nameIn);

        TextView phLbl = new TextView(this);
        phLbl.setText("رقم الموبايل"); phLbl.setTextColor(0xFF2A3342); phLbl.setTextSize(13); phLbl.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); plp.setMargins(0,0,0,6*u); phLbl.setLayoutParams(plp);
        root.addView(phLbl);

        final EditText phoneIn = new EditText(this);
        phoneIn.setHint("01xxxxxxxxx"); phoneIn.setInputType(InputType.TYPE_CLASS_PHONE);
        // Digits are laid out left to right inside the right-to-left form.
        phoneIn.setTextDirection(View.TEXT_DIRECTION_LTR);
        phoneIn.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);   // digits start on the right in RTL
        phoneIn.setBackground(regFieldBg(dp)); phoneIn.setPadding(14*u,0,14*u,0); phoneIn.setTextSize(15);
        LinearLayout.LayoutParams pip = new LinearLayout.LayoutParams(MATCH_PARENT, 48*u); pip.setMargins(0,0,0,6*u); phoneIn.setLayoutParams(pip);
        if (lastRegPhone != null) { phoneIn.setText(lastRegPhone); }
        root.addView(phoneIn);

        TextView phHint = new TextView(this);
        phHint.setText("هنستخدم الرقم للدخول ولطلبات التوصيل، ولازم يكون رقم مش مستخدم في حساب تاني.");
        phHint.setTextColor(0xFF9AA2B1); phHint.setTextSize(12);
        LinearLayout.LayoutParams phl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); phl.setMargins(0,0,0,16*u); phHint.setLayoutParams(phl);
        root.addView(phHint);

        Button save = new Button(this);
        save.setText("تسجيل ودخول"); save.setTextColor(0xFFFFFFFF); save.setTextSize(16); save.setTypeface(null, android.graphics.Typeface.BOLD);
        android.graphics.drawable.GradientDrawable sb = new android.graphics.drawable.GradientDrawable();
        sb.setColor(0xFF1C61E7); sb.setCornerRadius(12f*dp); save.setBackground(sb); save.setAllCaps(false);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(MATCH_PARENT, 50*u); sl.setMargins(0,0,0,4*u); save.setLayoutParams(sl);
        root.addView(save);

        TextView cancel = new TextView(this);
        cancel.setText("إلغاء"); cancel.setTextColor(0xFF6B7482); cancel.setTextSize(14); cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0,10*u,0,10*u); root.addView(cancel);

        // Created before the click listeners are set, because both the cancel and save listeners
        // close this same dialog instance.
        dlg = new AlertDialog.Builder(this).setView(root).create();
        // Fires on every close, whether by save, cancel or back, so the guard is always released.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) { regDialogShowing = false; }
        });
        if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xFFFFFFFF));
        // Dropping the token makes any later submitGoogleRegistration fail with the "no id token"
        // dialog instead of reusing it.
        cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { lastGoogleIdToken = null; dlg.dismiss(); } });
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String name = nameIn.getText().toString().trim();
                String phone = phoneIn.getText().toString().trim();
                // Names shorter than 2 characters after trimming are rejected in place, without
                // contacting the server.
                if (name.length() < 2) { err.setText("اكتب الاسم كامل."); err.setVisibility(View.VISIBLE); nameIn.requestFocus(); return; }
                // Counts only ASCII and Arabic-Indic digits. For example, "010-1234-5678" leaves
                // 11 digits and passes, while "0101234" leaves 7 and is rejected. The accepted
                // range is 10 to 13 inclusive.
                String digits = phone.replaceAll("[^0-9\\u0660-\\u0669]", "");
                if (digits.length() < 10 || digits.length() > 13) { err.setText("اكتب رقم الموبايل كامل: 11 رقم يبدأ بـ 01."); err.setVisibility(View.VISIBLE); phoneIn.requestFocus(); return; }
                // The raw phone text, separators included, is both kept and sent; the digit count
                // is only used for this check.
                lastRegName = name; lastRegPhone = phone;   // persist so a failed attempt reopens with data
                // Closing first lets the dismiss listener clear regDialogShowing, so a failed
                // submit can reopen the form with the error.
                dlg.dismiss();
                submitGoogleRegistration(name, phone);
            }
        });
        dlg.show();
        if (nameIn.getText().length() > 0) phoneIn.requestFocus();
    }

    // Submit name+phone (with the held Google id_token) to the server; on
    // success it logs the user in and we land on the returned login_url.
    private void submitGoogleRegistration(String name, String phone) {
        // Needs the token stored by handleGoogleSignInResult. It is missing after cancel or after
        // a successful registration.
        if (lastGoogleIdToken == null) { showGsiBridgeFailDialog("no id token"); return; }
        App.breadcrumb(this, "reg_submit");
        // The relative path is fetched from inside the current page, so it goes to that page's
        // origin with its cookies attached. The status and body come back through
        // LavApp.googleRegisterResult, with -1 and the error text when the fetch or script fails.
        String js = "(function(){try{fetch('/wp-json/jalberel-app/v1/google-register',{method:'POST',"
            + "credentials:'include',headers:{'Content-Type':'application/json'},"
            + "body:JSON.stringify({id_token:'" + lastGoogleIdToken + "',name:'" + jsStr(name) + "',phone:'" + jsStr(phone) + "'})})"
            + ".then(function(r){return r.text().then(function(t){LavApp.googleRegisterResult(r.status,t)})})"
            + ".catch(function(e){LavApp.googleRegisterResult(-1,String(e))});}catch(e){LavApp.googleRegisterResult(-1,String(e))}})()";
        web.evaluateJavascript(js, null);
    }

    /**
     * Checks the raw text instead of parsing JSON. The status is put in front, and "\/" is
     * unescaped so the login_url can be cut out as a plain string.
     */
    private void handleGoogleRegisterResult(int httpStatus, String body) {
        String b = body == null ? "" : body;
        b = b.replace("\\/", "/");
        String resp = httpStatus + " " + b;
        // Both conditions are needed: a 200 status and the literal "ok":true in the body.
        if (httpStatus == 200 && resp.contains("\"ok\":true")) {
            App.breadcrumb(this, "reg_ok");
            lastGoogleIdToken = null; lastRegName = null; lastRegPhone = null;
            // Land on the returned login_url if it is on the site, else home.
            int li = resp.indexOf("\"login_url\":\"");
            String target = null;
            if (li >= 0) { li += 13; int end = resp.indexOf('"', li); if (end > li) target = resp.substring(li, end); }
            // Only a target under the site's https origin is loaded; anything else, or no target,
            // goes to the home page.
            if (target != null && target.startsWith("https://" + SITE_HOST + "/")) web.loadUrl(target); else web.loadUrl(HOME_URL);
        } else {
            App.breadcrumb(this, "reg_fail_" + httpStatus);
            String em;
            // The error keys are tested in this order, and any other reply shows the HTTP status
            // in the generic message. The token is kept, so the reopened form can submit again.
            if (resp.contains("phone_taken")) em = "رقم الموبايل ده مسجل لحساب تاني على مرسال. لو ده حسابك القديم، اضغط إلغاء وسجّل دخول بيه.";
            else if (resp.contains("invalid_phone")) em = "رقم الموبايل مش مظبوط — اكتبه 11 رقم ويبدأ بـ 01.";
            else if (resp.contains("invalid_name")) em = "الاسم مش مظبوط — اكتب الاسم كامل.";
            else em = "التسجيل ما تمش — جرّب تاني. (كود " + httpStatus + ")";
            showGoogleRegistrationDialog(em);
        }
    }

    /**
     * data may be null, for example when the picker closes oddly; the catches below turn any
     * failure into a status code.
     */
    private void handleGoogleSignInResult(Intent data) {
        String idToken = null;
        int statusCode = -1;
        try {
            GoogleSignInAccount acct = GoogleSignIn.getSignedInAccountFromIntent(data)
                    .getResult(ApiException.class);
            idToken = acct != null ? acct.getIdToken() : null;
            lastGoogleEmail = (acct != null) ? acct.getEmail() : null;
            lastGoogleName = (acct != null) ? acct.getDisplayName() : null;
            // Saved for a later registration submit, in case the server answers
            // "needs_registration".
            lastGoogleIdToken = idToken;
        } catch (ApiException e) {
            statusCode = e.getStatusCode();
        } catch (Throwable t) { statusCode = -1; }

        // A missing token also covers a sign-in that succeeded but returned no ID token; its code
        // stays -1 and it is treated as a failure.
        if (idToken == null) {
            // user just dismissed the picker (12501 / CANCELED) → close quietly.
            // Anything else is a real failure → log the code and offer the web fallback.
            App.breadcrumb(this, "gsi_failed_" + statusCode);
            // These codes mean the user closed the picker. The fallback URL is dropped and nothing
            // is shown.
            if (statusCode == 12501 || statusCode == CommonStatusCodes.CANCELED) {
                googleFallbackUrl = null;
            } else {
                App.logError(this, "gsi_status", new Exception("GoogleSignIn failed, status=" + statusCode));
                showGsiProblemDialog(statusCode, null);
            }
            return;
        }
        // Native Google succeeded → exchange the idToken for a site session.
        exchangeGoogleToken(idToken);
    }

    // Post the idToken to the site's google-login endpoint from page context;
    // the result comes back through LavApp.googleBridgeResult.
    private void exchangeGoogleToken(String idToken) {
        // Same page-context fetch as the registration submit, with the token as the only field.
        // The answer goes through LavApp.googleBridgeResult to handleGoogleBridgeResult.
        String js = "(function(){try{fetch('/wp-json/jalberel-app/v1/google-login',{method:'POST',"
                + "credentials:'include',headers:{'Content-Type':'application/json'},"
                + "body:JSON.stringify({id_token:'" + idToken + "'})})"
                + ".then(function(r){return r.text().then(function(t){LavApp.googleBridgeResult(r.status,t)})})"
                + ".catch(function(e){LavApp.googleBridgeResult(-1,String(e))});"
                + "}catch(e){LavApp.googleBridgeResult(-1,String(e))}})()";
        web.evaluateJavascript(js, null);
    }

    // Server replied. On success (200 + ok) navigate to the returned login_url
    // (or reload the current page); a new account gets the registration form;
    // anything else shows the failure dialog with the server response.
    private void handleGoogleBridgeResult(int httpStatus, String body) {
        // The order of checks matters. Success needs status 200 and "ok":true.
        // "needs_registration" is matched anywhere in the reply, whatever the status. Everything
        // else counts as a failure.
        String b = body == null ? "" : body;
        b = b.replace("\\/", "/");   // un-escape JSON \/ → / so the URL is navigable
        String resp = httpStatus + " " + b;
        if (httpStatus == 200 && resp.contains("\"ok\":true")) {
            App.breadcrumb(this, "gsi_bridge_ok");
            googleFallbackUrl = null;                     // successful exchange → no fallback needed
            int li = resp.indexOf("\"login_url\":\"");
            String target = null;
            // Same login_url extraction as the registration result: skip the 13-character key
            // prefix and read up to the next quote.
            if (li >= 0) { li += 13; int end = resp.indexOf('"', li); if (end > li) target = resp.substring(li, end); }
            if (target != null && target.startsWith("https://" + SITE_HOST + "/")) {
                web.loadUrl(target);
            } else {
                String cur = web.getUrl();                // fallback: reload the current page
                web.loadUrl(cur != null && !cur.isEmpty() && !cur.equals("about:blank") ? cur : HOME_URL);
            }
        } else if (resp.contains("needs_registration")) {
            // New Google account with no match → native registration form.
            App.breadcrumb(this, "gsi_needs_registration");
            showGoogleRegistrationDialog(null);
        } else {
            App.breadcrumb(this, "gsi_bridge_fail");
            showGsiBridgeFailDialog(resp);
        }
    }

    // Shown when the server did not complete the Google login; carries the
    // server response and the app version.
    private void showGsiBridgeFailDialog(String resp) {
        // The reply is cut to 200 characters and shown with the version name and code, for example
        // "1.0 (27)". The version stays "?" if the package lookup fails.
        if (isFinishing()) return;
        String ver = "?";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = pi.versionName + " (" + pi.versionCode + ")";
        } catch (Throwable ignore) {}
        String r = resp == null ? "" : resp.trim();
        if (r.length() > 200) r = r.substring(0, 200);
        new AlertDialog.Builder(this)
            .setTitle("الدخول السريع بجوجل")
            .setMessage("جوجل قبلت حسابك، لكن الموقع ما كمّلش تسجيل الدخول.\n\n"
                + "رد الموقع: " + r + "\n\n"
                + "نسخة التطبيق " + ver + "\n\n"
                + "ابعت الرد ده لدعم مرسال، أو كمّل بالدخول من المتصفح.")
            .setPositiveButton("الدخول من المتصفح", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dlg, int w) { fallbackGoogleLoginLogged("bridge_fail"); }
            })
            .setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
                // Cancel clears the fallback URL, so a later failure cannot reload an old auth
                // URL.
                @Override public void onClick(DialogInterface dlg, int w) { googleFallbackUrl = null; }
            })
            .show();
    }

    // Shown when native Google Sign-In fails (Play services problem or SDK
    // error): advice for the code, the code itself, app version, exception
    // details, and the web login as a secondary action.
    private void showGsiProblemDialog(int statusCode, Throwable err) {
        // statusCode comes from the Play services availability check, from an ApiException, or is
        // -9000 or -1 for local failures. Codes without a case get the generic "send this code to
        // support" advice.
        if (isFinishing()) return;
        String ver = "?";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = pi.versionName + " (" + pi.versionCode + ")";
        } catch (Throwable ignore) {}

        String advice;
        switch (statusCode) {
            case 2:
                advice = "خدمات Google Play قديمة على موبايلك — حدّثها من بلاي ستور."; break;
            case 3:
                advice = "خدمات Google Play مش متاحة على موبايلك — هنكمل بالدخول من المتصفح."; break;
            case 7:
                advice = "مشكلة في الاتصال بالنت — جرّب شبكة تانية."; break;
            case 8:
            case 13:
                advice = "خطأ داخلي في خدمات جوجل — حدّث Google Play services من بلاي ستور وجرّب تاني."; break;
            case 10:
                advice = "إعداد الدخول محتاج مراجعة — ابعت الكود ده لدعم مرسال."; break;
            case 20:
            case 12502:
                advice = "خدمات Google Play على موبايلك محتاجة تحديث — حدّثها من بلاي ستور وجرّب تاني."; break;
            case 21:
                advice = "خدمات Google Play بتتحدّث دلوقتي — استنى دقيقة وجرّب تاني."; break;
            default:
                advice = "ابعت الكود ده لدعم مرسال وهنحلها."; break;
        }

        // Adds the exception class and up to 150 characters of its message, only when an exception
        // was passed.
        String detail = "";
        if (err != null) {
            String em = err.getMessage();
            detail = "\n\nتفاصيل فنية: " + err.getClass().getSimpleName()
                + (em != null ? ": " + (em.length() > 150 ? em.substring(0, 150) : em) : "");
        }

        new AlertDialog.Builder(this)
            .setTitle("الدخول السريع بجوجل")
            .setMessage("اختيار حسابات الجهاز ما اشتغلش على موبايلك.\n\n"
                + advice + "\n\n"
                + "كود الخطأ: " + statusCode + " — نسخة التطبيق " + ver + detail + "\n\n"
                + "وتقدر كمان تكمّل بالدخول من المتصفح (هيطلب الإيميل والباسورد).")
            .setPositiveButton("الدخول من المتصفح", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dlg, int w) { fallbackGoogleLoginLogged("user_web"); }
            })
            .setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dlg, int w) { googleFallbackUrl = null; }
            })
            .show();
    }

    // Adds "notification sounds" entries (drawer items + a card on /my-account)
    // for merchant and/or driver accounts. Sections come from the site's whoami
    // endpoint, falling back to what the page itself shows.
    private void injectAccountSettings() {
        // The guard flag makes repeated injections a no-op. whoami roles decide the sections:
        // ["customer"] gives none, ["wcfm_vendor"] gives "merchant", ["administrator"] gives
        // "merchant,driver". If whoami fails but a logout link shows, the empty role list counts
        // as logged in and not a plain customer, so both sections appear. The MutationObserver
        // reapplies them as the DOM changes; ids on the drawer items and card stop duplicates. The
        // card appears only on /my-account or /my-account/.
        web.evaluateJavascript(
            "(function(){try{if(window.__lavSettWrapped)return;window.__lavSettWrapped=1;"
            + "function diag(m){try{window.LavApp.logDiag(m)}catch(e){}}"
            + "function compute(roles,loggedIn){var isM=false,isD=false,isA=false;"
            // 1) role slugs
            + "for(var i=0;i<roles.length;i++){var r=String(roles[i]).toLowerCase();"
            + "if(r==='administrator'||r==='shop_manager')isA=true;"
            + "if(r.indexOf('vendor')>=0||r.indexOf('seller')>=0||r.indexOf('merchant')>=0||r.indexOf('wcfm')>=0||r.indexOf('taj')>=0)isM=true;"
            + "if(r.indexOf('driver')>=0||r.indexOf('captain')>=0||r.indexOf('sawaq')>=0||r.indexOf('delivery')>=0||r.indexOf('kapt')>=0)isD=true;}"
            // 2) admin bar on the page → admin
            + "if(document.getElementById('wpadminbar'))isA=true;"
            // 3) merchant / driver management links in the drawer
            + "var links=document.querySelectorAll('a.lv-drawer__link');"
            + "for(var j=0;j<links.length;j++){var t=links[j].textContent||'';"
            + "if(t.indexOf('إدارة المتجر')>=0||t.indexOf('إدارة التجار')>=0)isM=true;"
            + "if(t.indexOf('إدارة الدليفري')>=0||t.indexOf('لوحة السواق')>=0||t.indexOf('لوحة الكابتن')>=0)isD=true;}"
            // 4) admin → both sections
            + "if(isA){isM=true;isD=true;}"
            // 5) logged in, nothing detected and not a plain customer → both sections
            + "if(loggedIn&&!isM&&!isD){var onlyCustomer=(roles.length===1&&String(roles[0]).toLowerCase()==='customer');if(!onlyCustomer){isM=true;isD=true;}}"
            + "return (isM?'merchant':'')+((isM&&isD)?',':'')+(isD?'driver':'');}"
            // Drawer item inserted before the logout link
            + "function menuBtn(emoji,txt,sections,before){"
            + "if(document.getElementById('lavapp-menu-'+sections))return;"
            + "var li=document.createElement('li');li.className='lv-drawer__item';li.id='lavapp-menu-'+sections;"
            + "var a=document.createElement('a');a.className='lv-drawer__link';a.href='javascript:void(0)';"
            + "var s1=document.createElement('span');s1.className='lv-dico';s1.style.background='#e8f0fe';s1.textContent=emoji;"
            + "var s2=document.createElement('span');s2.className='lv-dtxt';s2.textContent=txt;"
            + "a.appendChild(s1);a.appendChild(s2);a.onclick=function(){window.LavApp.openNotificationSettings(sections)};"
            + "li.appendChild(a);before.parentNode.insertBefore(li,before);}"
            // Settings card, only on the plain /my-account page
            + "function dashCard(arr){"
            + "if(document.getElementById('lavapp-settings-card'))return;"
            + "if(!/^\\/my-account\\/?$/.test(location.pathname))return;"
            + "var target=document.querySelector('.woocommerce-MyAccount-content');if(!target)return;"
            + "var card=document.createElement('div');card.id='lavapp-settings-card';"
            + "card.style.cssText='background:#fff;border:1px solid #E3E9F0;border-radius:14px;padding:16px;margin:0 0 18px 0;direction:rtl';"
            + "var head=document.createElement('div');head.style.cssText='font-weight:700;font-size:16px;color:#14202E;margin-bottom:4px';head.textContent='\u2699\ufe0f \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062a\u0637\u0628\u064a\u0642';"
            + "card.appendChild(head);"
            + "var sub=document.createElement('div');sub.style.cssText='font-size:12.5px;color:#5B6B7D;margin-bottom:10px';sub.textContent='\u0623\u0635\u0648\u0627\u062a \u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u2014 \u062a\u0638\u0647\u0631 \u0647\u0646\u0627 \u062f\u0627\u062e\u0644 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0641\u0642\u0637.';"
            + "card.appendChild(sub);"
            + "var row=document.createElement('div');row.style.cssText='display:flex;gap:10px;flex-wrap:wrap';card.appendChild(row);"
            + "for(var k=0;k<arr.length;k++){(function(sec){"
            + "var b=document.createElement('button');b.textContent=(sec==='merchant'?'\ud83d\uded2 \u0623\u0635\u0648\u0627\u062a \u0627\u0644\u062a\u0627\u062c\u0631':'\ud83d\ude9a \u0623\u0635\u0648\u0627\u062a \u0627\u0644\u0633\u0648\u0627\u0642');"
            + "b.style.cssText='flex:1;min-width:140px;background:#14508C;color:#fff;border:0;border-radius:10px;padding:12px;font-size:15px';"
            + "b.onclick=function(){window.LavApp.openNotificationSettings(sec)};row.appendChild(b);"
            + "})(arr[k]);}"
            + "target.insertBefore(card,target.firstChild);}"
            + "function apply(sections){if(!sections)return;var arr=sections.split(',');"
            + "var lo=document.querySelector('a.lv-drawer__link[href*=\"customer-logout\"]');"
            + "if(lo&&lo.parentNode){for(var k=0;k<arr.length;k++){if(arr[k]==='merchant'){menuBtn('\ud83d\uded2','\u0623\u0635\u0648\u0627\u062a \u0627\u0644\u062a\u0627\u062c\u0631','merchant',lo.parentNode);}else{menuBtn('\ud83d\ude9a','\u0623\u0635\u0648\u0627\u062a \u0627\u0644\u0633\u0648\u0627\u0642','driver',lo.parentNode);}}}"
            + "dashCard(arr);}"
            + "var mo=new MutationObserver(function(){if(window.__lavSections)apply(window.__lavSections);});"
            + "mo.observe(document.documentElement,{childList:true,subtree:true});"
            + "fetch('/wp-json/jalberel-app/v1/whoami',{credentials:'include'}).then(function(r){return r.json()}).then(function(j){"
            + "if(!j||!j.ok){diag('whoami: logged_out');return;}var roles=(j.roles||[]);var sections=compute(roles,true);"
            + "diag('whoami uid='+j.uid+' roles='+JSON.stringify(roles)+' sections='+(sections||'none'));"
            + "window.__lavSections=sections;apply(sections);"
            + "}).catch(function(e){var loggedIn=!!document.querySelector('a.lv-drawer__link[href*=\"customer-logout\"]');var sections=compute([],loggedIn);diag('whoami failed: '+e+' sections='+(sections||'none'));window.__lavSections=sections;apply(sections);});"
            + "}catch(e){}})()", null);
    }

    /**
     * Returns true on every path, so the popup WebView never loads anything itself. Site and
     * Google account URLs open in the main WebView, a site Google auth trigger goes to native
     * sign-in, and everything else opens outside. For example, a popup to accounts.google.com
     * loads in the main view.
     */
    private boolean openFromPopup(Uri uri) {
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        boolean isHttp = scheme.equals("http") || scheme.equals("https");
        boolean isSite = host.equals(SITE_HOST) || host.endsWith("." + SITE_HOST);
        if (!isHttp || (!isSite && !isAuthHost(host))) { openExternal(uri); return true; }
        if (isSite && isGoogleAuthUrl(uri)) { startNativeGoogleLogin(uri.toString()); }
        else { web.loadUrl(uri.toString()); }
        return true;
    }

    /**
     * The BROWSABLE category limits the choice to apps that accept links from a browser. If no app
     * matches, a toast is shown instead of an error.
     */
    private void openExternal(Uri uri) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "مفيش تطبيق يفتح الرابط ده", Toast.LENGTH_SHORT).show();
        }
    }

    // ---- Location gate ----
    // True when FINE or COARSE location is granted (always true before API 23).
    private boolean hasLocation() {
        // Either permission is enough: coarse location alone counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // True if the GPS or network provider is enabled; a failing check counts as on.
    private boolean gpsOn() {
        // With no LocationManager the answer is "off", while an exception while checking counts as
        // "on", so a broken check does not block the page.
        try {
            android.location.LocationManager lm = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm == null) return false;
            return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (Throwable ignore) { return true; }
    }

    // Grant the pending geo request once location services are on; otherwise
    // ask the system to turn them on. Errors in the check grant anyway.
    private void invokeGeoWhenGpsOn() {
        // If services are already on, the request is granted at once. Otherwise the Play services
        // settings check runs, and its listeners grant, show the system panel, or deny.
        if (gpsOn()) { App.breadcrumb(this, "gps_already_on"); grantGeo(); return; }
        App.breadcrumb(this, "gps_off_dialog");
        try {
            com.google.android.gms.location.LocationRequest lr =
                com.google.android.gms.location.LocationRequest.create()
                    .setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            com.google.android.gms.location.LocationSettingsRequest settings =
                new com.google.android.gms.location.LocationSettingsRequest.Builder()
                    .addLocationRequest(lr).setNeedBle(false).build();
            com.google.android.gms.location.SettingsClient client =
                com.google.android.gms.location.LocationServices.getSettingsClient(this);
            client.checkLocationSettings(settings)
                .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.android.gms.location.LocationSettingsResponse>() {
                    @Override public void onSuccess(com.google.android.gms.location.LocationSettingsResponse r) {
                        grantGeo();
                    }
                })
                .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    @Override public void onFailure(Exception e) {
                        // A resolvable failure shows the system dialog to turn services on. Its
                        // answer arrives in onActivityResult under REQ_GPS_PANEL, which grants or
                        // denies then.
                        if (e instanceof com.google.android.gms.common.api.ResolvableApiException) {
                            try {
                                ((com.google.android.gms.common.api.ResolvableApiException) e)
                                    .startResolutionForResult(MainActivity.this, REQ_GPS_PANEL);
                                return;
                            } catch (Throwable ignore) { /* fall through to denial */ }
                        }
                        App.breadcrumb(MainActivity.this, "gps_settings_unresolvable");
                        // 120000 ms is a two-minute window in which new page requests are denied
                        // without any prompt.
                        geoQuietUntil = System.currentTimeMillis() + 120000;
                        denyGeo();
                    }
                });
        } catch (Throwable t) {
            App.breadcrumb(this, "gps_settings_err");
            App.logError(this, "gps_settings", t);
            // An error in building or running the settings check grants the request instead of
            // denying it.
            grantGeo();   // never trap the user behind our own check
        }
    }

    // Explains why location services are needed after the system dialog was cancelled.
    private void showGeoBlockingDialog() {
        // Cannot be cancelled. Retry runs the services check again, and if the panel is cancelled
        // a second time, onActivityResult denies, since geoExplainShown is then true.
        try {
            App.breadcrumb(this, "geo_explain_shown");
            new AlertDialog.Builder(this)
                .setTitle("تحديد الموقع (GPS) مطلوب")
                .setMessage("الصفحة دي محتاجة خدمة تحديد الموقع شغالة علشان تكمل. فعّلها وارجع.")
                .setCancelable(false)
                .setPositiveButton("تفعيل الموقع", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { invokeGeoWhenGpsOn(); }
                })
                .setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        geoQuietUntil = System.currentTimeMillis() + 120000;   // declined → quiet window
                        denyGeo();
                    }
                })
                .show();
        } catch (Throwable t) {
            geoQuietUntil = System.currentTimeMillis() + 120000;
            denyGeo();
        }
    }

    // Blocking modal while notifications are off; routes to the system
    // notification settings and is dismissed once they are on again.
    private void checkNotifGate() {
        // Runs on resume, after every page load and after the notification permission answer. If
        // notifications are off it shows one dialog that cannot be cancelled and has only a
        // settings button; pressing the button closes it, and the next check brings it back while
        // notifications stay off.
        try {
            boolean on = androidx.core.app.NotificationManagerCompat.from(this).areNotificationsEnabled();
            if (on) {
                if (notifDialog != null && notifDialog.isShowing()) notifDialog.dismiss();
                notifDialog = null;
                return;
            }
            if (notifDialog != null && notifDialog.isShowing()) return;
            App.breadcrumb(this, "notif_gate_shown");
            notifDialog = new AlertDialog.Builder(this)
                    .setTitle("الإشعارات مقفولة")
                    .setMessage("تطبيق مرسال بيعتمد على الإشعارات علشان يوصلك حالة طلبك والعروض. فعّل الإشعارات من الإعدادات وبعدين ارجع للتطبيق.")
                    .setCancelable(false)
                    .setPositiveButton("فتح الإعدادات", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            try {
                                Intent i;
                                // API 26 and above can open the app's own notification page; older
                                // versions get the general app details page.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                                } else {
                                    i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + getPackageName()));
                                }
                                startActivity(i);
                                App.breadcrumb(MainActivity.this, "notif_settings_opened");
                            } catch (Throwable t) { /* re-checked on resume */ }
                        }
                    })
                    .show();
        } catch (Throwable t) { }
    }

    /**
     * The third argument, retain, is false, so WebView does not remember the choice and the next
     * page request comes through onGeolocationPermissionsShowPrompt again.
     */
    private void grantGeo() {
        if (geoCallback == null) return;
        geoCallback.invoke(geoOrigin, true, false);
        geoCallback = null; geoOrigin = null;
    }
    private void denyGeo() {
        if (geoCallback == null) return;
        geoCallback.invoke(geoOrigin, false, false);
        geoCallback = null; geoOrigin = null;
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        // Runs the gate whatever the user chose. A denial leaves the blocking notification dialog
        // up. The startup location ask, held back while this request was pending, follows.
        if (req == REQ_NOTIF) { checkNotifGate(); askLocationAtStartup(); return; }   // on any outcome: re-evaluate
        if (req == REQ_GEO_STARTUP) {
            boolean granted = false;
            // Any one granted entry counts, so coarse-only is a grant. An empty result array, from
            // an interrupted request, counts as denied.
            for (int r : res) if (r == PackageManager.PERMISSION_GRANTED) { granted = true; break; }
            App.breadcrumb(this, granted ? "geo_perm_startup_granted" : "geo_perm_startup_denied");
            if (!granted) geoQuietUntil = System.currentTimeMillis() + 120000;   // denied → quiet window
            return;
        }
        if (req == REQ_GEO) {
            boolean granted = false;
            for (int r : res) if (r == PackageManager.PERMISSION_GRANTED) { granted = true; break; }
            App.breadcrumb(this, granted ? "geo_perm_granted" : "geo_perm_denied");
            // A grant triggered from a site alert, with no pending WebView request, does nothing
            // further here; the page has to ask again.
            if (granted) { if (geoCallback != null) invokeGeoWhenGpsOn(); }
            else {
                geoQuietUntil = System.currentTimeMillis() + 120000;
                if (geoCallback != null) denyGeo();
                // The settings offer appears on every denial of this request, even when no WebView
                // request was waiting.
                offerGeoSettings();   // denied → offer the app settings page
            }
        }
    }

    // In-app dialog offering the app settings page when location permission is denied.
    private void offerGeoSettings() {
        // Below API 23 there is no runtime permission to change, so nothing is shown.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            App.breadcrumb(this, "geo_settings_offer");
            new AlertDialog.Builder(this)
                .setTitle("صلاحية الموقع مطلوبة")
                .setMessage("الصفحة دي بتستخدم الخريطة وتحتاج تحديد موقعك. علشان تشتغل، فعّل صلاحية الموقع للتطبيق من الإعدادات.")
                .setPositiveButton("فتح الإعدادات", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        try {
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            startActivity(i);
                            App.breadcrumb(MainActivity.this, "geo_settings_opened");
                        } catch (Throwable t) { /* ignore — user can still grant manually later */ }
                    }
                })
                .setNegativeButton("لاحقًا", null)
                .show();
        } catch (Throwable t) { /* never block the flow */ }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // A multi-select result comes in ClipData, which is checked before getData. A cancelled or
        // empty pick passes null, which WebView needs in order to allow the next chooser.
        if (req == REQ_FILE) {
            if (fileCallback == null) return;
            Uri[] out = null;
            if (res == RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    out = new Uri[n];
                    for (int i = 0; i < n; i++) out[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) out = new Uri[]{data.getData()};
            }
            fileCallback.onReceiveValue(out);
            fileCallback = null;
            return;
        }
        // data goes straight to handleGoogleSignInResult, which also handles a cancelled result.
        if (req == REQ_GSI) { handleGoogleSignInResult(data); return; }
        // Three-step sequence: OK grants and resets the denial memory, the first cancel explains,
        // and a cancel after the explanation denies and starts the two-minute quiet window.
        if (req == REQ_GPS_PANEL) {
            // RESULT_OK means the user enabled location services → now grant.
            App.breadcrumb(this, res == RESULT_OK ? "gps_dialog_ok" : "gps_dialog_cancel");
            if (res == RESULT_OK) {
                geoQuietUntil = 0; geoExplainShown = false;   // success → reset denial memory
                grantGeo();
            } else if (!geoExplainShown) {
                // first cancel: explain once, the user can retry from there
                geoExplainShown = true;
                showGeoBlockingDialog();
            } else {
                // cancelled again after the explanation → deny and stay quiet for a while
                geoExplainShown = false;
                geoQuietUntil = System.currentTimeMillis() + 120000;
                denyGeo();
            }
            return;
        }
        // Request codes not handled above are passed to the base class.
        super.onActivityResult(req, res, data);
    }

    private void showOffline() {
        // Arabic right-to-left offline page. Its retry link points at HOME_URL.
        String h = "<!doctype html><html lang='ar' dir='rtl'><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{margin:0;font-family:sans-serif;background:#D5E0EB;color:#123;display:flex;align-items:center;justify-content:center;height:100vh;text-align:center}"
                + "div{padding:24px}a{display:inline-block;margin-top:16px;background:#14508C;color:#fff;padding:12px 28px;border-radius:10px;text-decoration:none}</style></head>"
                + "<body><div><h2>مفيش اتصال بالإنترنت</h2><p>اتأكد من الشبكة وحاول تاني.</p><a href='" + HOME_URL + "'>إعادة المحاولة</a></div></body></html>";
        // Using HOME_URL as the base URL gives this page the site's origin, so the retry link is
        // an ordinary same-site navigation.
        web.loadDataWithBaseURL(HOME_URL, h, "text/html", "utf-8", null);
    }

    // Back navigates the WebView; at the first page a second press within 2s exits.
    @Override
    public void onBackPressed() {
        // Example on the first page: a press at t=0 shows the toast, a press at t=1500 exits, and
        // a press at t=2500 would show the toast again.
        if (web.canGoBack()) { web.goBack(); return; }
        long now = System.currentTimeMillis();
        if (now - lastBackAt < 2000) {
            super.onBackPressed();
        } else {
            lastBackAt = now;
            Toast.makeText(this, "اضغط رجوع تاني للخروج", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the periodic scroll check while in the background, and writes cookies to storage
        // so the session outlives the process.
        scrollWatch.removeCallbacks(scrollWatchTick);
        CookieManager.getInstance().flush();
        web.onPause();
    }

    // Clear overflow:hidden on body/html when no visible overlay is holding the lock.
    private void unstickScroll() {
        // Returns early unless body or html has overflow hidden. A visible overlay wider than 40%
        // and taller than 25% of the viewport keeps the lock. For example, on a 400x800 viewport a
        // 200x300 dialog (200 > 160, 300 > 200) counts. Otherwise the inline overflow styles are
        // cleared and "unlocked" is logged.
        try {
            web.evaluateJavascript(
                "(function(){try{var b=document.body,h=document.documentElement;if(!b)return '';"
                + "if(getComputedStyle(b).overflow!=='hidden'&&getComputedStyle(h).overflow!=='hidden')return '';"
                + "var els=document.querySelectorAll('[role=dialog],[aria-modal=\"true\"],.modal,.swal2-container,.overlay,.popup,.drawer,.lightbox,.modal-open,.menu-open,.nav-open');"
                + "for(var i=0;i<els.length;i++){var e=els[i];var cs=getComputedStyle(e);var r=e.getBoundingClientRect();"
                + "if(cs.display!=='none'&&cs.visibility!=='hidden'&&cs.opacity!=='0'&&r.width>innerWidth*0.4&&r.height>innerHeight*0.25)return 'overlay';}"
                + "b.style.overflow='';h.style.overflow='';return 'unlocked';}catch(e){return ''}})()",
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(String value) {
                        if (value != null && value.contains("unlocked")) App.breadcrumb(MainActivity.this, "scroll_unstuck");
                    }
                });
        } catch (Throwable ignore) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        // Runs the checks once right away, then restarts the 3000 ms scroll chain. Removing the
        // callback first keeps two chains from running.
        checkNotifGate();
        unstickScroll();
        scrollWatch.removeCallbacks(scrollWatchTick);
        scrollWatch.postDelayed(scrollWatchTick, 3000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one.
        setIntent(intent);
        try {
            String openUrl = intent != null ? intent.getStringExtra("open_url") : null;
            // Uses the same HOME_URL prefix rule as onCreate; other URLs are ignored and the
            // current page stays.
            if (openUrl != null && openUrl.startsWith(HOME_URL)) {
                WebView w = web;
                if (w != null) w.loadUrl(openUrl);
            }
        } catch (Throwable ignore) {}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's history, which onCreate restores when it gets a saved bundle.
        web.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the super call and then set to null, so late callbacks
        // that check web for null skip their work.
        WebView w = web;
        if (w != null) {
            w.destroy();
            web = null;
        }
        super.onDestroy();
    }

    private class Client extends WebViewClient {
        /**
         * The request-based and the older string-based callbacks share handleUrl, so routing is
         * the same on every API level.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            return handleUrl(req.getUrl());
        }
        @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
            return handleUrl(Uri.parse(url));
        }
        @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
            // Catches auth triggers that start loading without passing shouldOverrideUrlLoading,
            // such as loadUrl calls, and stops them after native sign-in has been started.
            if (interceptGoogleAuth(Uri.parse(url))) { v.stopLoading(); }
        }
        @Override public void onPageFinished(WebView v, String url) {
            progress.setVisibility(View.GONE);
            checkNotifGate();   // re-evaluate notification state on every load
            // Pull-to-refresh is re-enabled or disabled for each finished URL, so leaving a driver
            // or map page turns it back on.
            if (swipe != null) { swipe.setRefreshing(false); swipe.setEnabled(!isPtrExcluded(url)); }
            // Inject only on the site's own pages
            Uri u2 = Uri.parse(url);
            String pHost = u2.getHost() == null ? "" : u2.getHost();
            // Scripts run only on site pages, after every finished load. Each script guards itself
            // with a window flag, so repeated finishes on the same document do not wrap twice.
            if (pHost.equals(SITE_HOST) || pHost.endsWith("." + SITE_HOST)) { injectAlertWrap(); injectGsiWrap(); injectAccountSettings(); syncOneSignal(); }
        }
        @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
            // Only a failed main page replaces the view with the offline page; failed images or
            // scripts are ignored.
            if (req.isForMainFrame()) { if (swipe != null) swipe.setRefreshing(false); showOffline(); }
        }
        /**
         * Older, deprecated callback without request details. Every error it reports leads to the
         * offline page.
         */
        @Override public void onReceivedError(WebView v, int code, String desc, String url) {
            if (swipe != null) swipe.setRefreshing(false);
            showOffline();
        }
    }

    private class Chrome extends WebChromeClient {
        @Override public void onProgressChanged(WebView v, int p) {
            // The bar is hidden at 100, and onPageFinished hides it too.
            progress.setProgress(p);
            progress.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
        }
        // A site alert about location/GPS means its geolocation failed: swallow
        // the alert and handle it natively.
        @Override public boolean onJsAlert(WebView v, String url, String message, JsResult result) {
            // confirm() releases the page script that is waiting on the alert, and returning true
            // stops WebView from showing its own dialog.
            String m = message == null ? "" : message;
            if (m.contains("تحديد الموقع") || m.contains("GPS") || m.contains("إعدادات المتصفح")) {
                result.confirm();
                App.breadcrumb(MainActivity.this, "geo_jsalert_intercepted");
                handleSiteGeoFailure();
                return true;
            }
            return false;   // other alerts keep the default dialog
        }
        @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
            // Answers a still-open chooser with null before replacing it, so no callback is left
            // waiting.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = cb;
            try {
                // ACTION_GET_CONTENT with a chooser, typed by the first accepted type when it is a
                // MIME type; a file extension (".pdf") matches no app, so it keeps "*/*".
                Intent file = new Intent(Intent.ACTION_GET_CONTENT);
                file.addCategory(Intent.CATEGORY_OPENABLE);
                file.setType("*/*");
                String[] types = params.getAcceptTypes();
                if (types != null && types.length > 0 && types[0] != null && !types[0].isEmpty()) {
                    String type = types[0].split(",")[0].trim();
                    if (type.contains("/")) file.setType(type);
                }
                if (params.isCaptureEnabled()) file.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
                if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                    file.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                // The picked URIs come back in onActivityResult under REQ_FILE. If starting fails,
                // the callback is dropped and false tells WebView no chooser was shown.
                startActivityForResult(Intent.createChooser(file, "اختر ملف"), REQ_FILE);
                return true;
            } catch (Exception e) { fileCallback = null; return false; }
        }
        @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
            App.breadcrumb(MainActivity.this, "geo_prompt");
            // Within the quiet window after a denial → deny without asking
            if (System.currentTimeMillis() < geoQuietUntil) {
                App.breadcrumb(MainActivity.this, "geo_quiet_deny");
                cb.invoke(origin, false, false);
                return;
            }
            // deny any still-pending request before taking the new one
            if (geoCallback != null) geoCallback.invoke(geoOrigin, false, false);
            geoCallback = cb; geoOrigin = origin;
            // With permission already held, only the services check remains. Otherwise the REQ_GEO
            // answer in onRequestPermissionsResult continues the flow.
            if (hasLocation()) { invokeGeoWhenGpsOn(); }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                App.breadcrumb(MainActivity.this, "geo_perm_ask");
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_GEO);
            } else invokeGeoWhenGpsOn();
        }
        // Deny page requests for camera/mic and other protected resources.
        @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        // Windows the page opens get a throwaway WebView whose navigations are
        // routed through openFromPopup.
        @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUser, Message msg) {
            // The new WebView is never added to a layout. It only receives the window's
            // navigations, which its client sends to openFromPopup or to native sign-in.
            WebView popup = new WebView(MainActivity.this);
            popup.setWebViewClient(new WebViewClient() {
                @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                    if (interceptGoogleAuth(Uri.parse(url))) { v.stopLoading(); }
                }
                @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) { return openFromPopup(req.getUrl()); }
                @Override public boolean shouldOverrideUrlLoading(WebView v, String url) { return openFromPopup(Uri.parse(url)); }
            });
            ((WebView.WebViewTransport) msg.obj).setWebView(popup);
            // Passing the WebView through the transport and sending the message completes the
            // window creation that the page requested.
            msg.sendToTarget();
            return true;
        }
    }

    private class Downloads implements DownloadListener {
        @Override public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
            try {
                // Builds the file name from the URL, Content-Disposition and MIME type; the file
                // is saved under that name in the public Downloads folder.
                String name = URLUtil.guessFileName(url, cd, mime);
                DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
                r.setMimeType(mime);
                String cookie = CookieManager.getInstance().getCookie(url);
                // The cookies and User-Agent match the WebView's, so downloads that need a
                // logged-in session are allowed by the server.
                if (cookie != null) r.addRequestHeader("Cookie", cookie);
                r.addRequestHeader("User-Agent", web.getSettings().getUserAgentString());
                r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
                Toast.makeText(MainActivity.this, "بيتم تحميل الملف…", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any failure, such as an unparsable request or a missing download service, hands
                // the URL to an outside app.
                openExternal(Uri.parse(url));
            }
        }
    }

    /** JS bridge ("LavApp"): native settings screen, Google login hand-off,
     *  server results of the injected fetches, and diagnostics. */
    public final class LavBridge {
        /**
         * Bridge methods are called on a WebView background thread, so each one posts its work to
         * the UI thread before touching views or activity state.
         */
        @JavascriptInterface
        public void geoAlert(final String message) {
            runOnUiThread(new Runnable() { @Override public void run() {
                App.breadcrumb(MainActivity.this, "geo_jswrap_intercepted");
                handleSiteGeoFailure();
            }});
        }
        // Result of the injected fetch to the google-login endpoint.
        @JavascriptInterface
        public void googleBridgeResult(final int httpStatus, final String body) {
            runOnUiThread(new Runnable() { @Override public void run() {
                handleGoogleBridgeResult(httpStatus, body);
            }});
        }

        // Result of the injected fetch to the google-register endpoint.
        @JavascriptInterface
        public void googleRegisterResult(final int httpStatus, final String body) {
            runOnUiThread(new Runnable() { @Override public void run() {
                handleGoogleRegisterResult(httpStatus, body);
            }});
        }

        // Diagnostic breadcrumb from injectAccountSettings.
        @JavascriptInterface
        public void logDiag(final String msg) {
            // Messages are cut to 140 characters and logged with a "sett_" prefix, for example
            // "sett_whoami: logged_out".
            final String m = msg == null ? "" : (msg.length() > 140 ? msg.substring(0, 140) : msg);
            runOnUiThread(new Runnable() { @Override public void run() {
                App.breadcrumb(MainActivity.this, "sett_" + m);
            }});
        }

        /**
         * An empty or null sections value opens SettingsActivity with both sections.
         */
        @JavascriptInterface
        public void openNotificationSettings(final String sections) {   // "merchant" | "driver" | "merchant,driver"
            runOnUiThread(new Runnable() { @Override public void run() {
                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                i.putExtra("sections", (sections == null || sections.length() == 0) ? "merchant,driver" : sections);
                startActivity(i);
            }});
        }
        // Build the site's Google auth URL (used only for the web fallback) and
        // start native sign-in.
        @JavascriptInterface
        public void googleLogin(final String pageUrl) {
            // The page URL is URL-encoded into the redirect parameter, so the web fallback returns
            // the user to that page. If encoding fails, the URL without a redirect is used.
            // startNativeGoogleLogin stores the result as googleFallbackUrl.
            runOnUiThread(new Runnable() { @Override public void run() {
                String u = "https://" + SITE_HOST + "/?SuperSocializerAuth=Google";
                try { u += "&super_socializer_redirect_to=" + java.net.URLEncoder.encode(pageUrl == null ? "" : pageUrl, "UTF-8"); }
                catch (Throwable ignore) {}
                App.breadcrumb(MainActivity.this, "gsi_intercept_js");
                startNativeGoogleLogin(u);
            }});
        }
    }
}
