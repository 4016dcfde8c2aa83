/*
 * Static helpers shared by the app's tests: launching MainActivity with its startup permission
 * request answered, reaching its WebView, the recording shadow and the LavApp bridge, opening
 * popup windows through the chrome client, draining the main looper, reading files from the app's
 * files dir, and finding views by text or hint. RecordingWebView keeps every evaluated script, so
 * tests can check all the injected scripts and not only the last one.
 */
package com.jalberel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Shared steps of the app's tests. */
final class Harness {
    private Harness() {}

    /** ShadowWebView keeps only the last script; this keeps them all (robolectric.properties). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Scripts are appended in call order and never cleared here. Tests clear the list
         * themselves between phases.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps the base shadow's last-script and last-callback tracking, which
            // other tests read.
            super.evaluateJavascript(script, callback);
        }
    }

    /** Starts MainActivity and grants its notification request, as the user would. */
    static MainActivity launch(Intent intent) {
        // setup() runs create, start and resume. The activity's first permission request then sits
        // as a started-for-result intent, which answerPermissions consumes.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        answerPermissions(a, true);
        return a;
    }

    /** Answers the activity's latest permission request through the platform's dispatch. */
    static void answerPermissions(Activity a, boolean granted) {
        // The permission request is popped here as a started-for-result intent, so a test's next
        // getNextStartedActivityForResult sees what was started after it.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every requested name gets the same answer, and the results array has one entry per name.
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    static MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static WebView web(MainActivity a) { return a.web; }

    /**
     * The cast holds only while RecordingWebView is the shadow in use for WebView.
     */
    static RecordingWebView shadow(WebView w) { return Shadow.extract(w); }

    static MainActivity.LavBridge bridge(MainActivity a) {
        // Yields null if no interface was added under the name LavApp.
        return (MainActivity.LavBridge) shadow(web(a)).getJavascriptInterface("LavApp");
    }

    /** A window the page opens (window.open): the throwaway WebView the app hands back. */
    static WebView popup(WebView w) {
        // The message carries a transport that the app is expected to fill with its own WebView.
        // When onCreateWindow returns false, the helper returns null.
        WebView.WebViewTransport transport = w.new WebViewTransport();
        boolean created = shadow(w).getWebChromeClient().onCreateWindow(w, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        return created ? transport.getWebView() : null;
    }

    /**
     * Runs the tasks that are due now on the main looper; delayed tasks stay queued.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String message(AlertDialog d) { return String.valueOf(shadowOf(d).getMessage()); }

    static File file(String name) { return new File(RuntimeEnvironment.getApplication().getFilesDir(), name); }

    static String read(String name) throws Exception {
        File f = file(name);
        // A missing file reads as an empty string, so contains and endsWith checks fail plainly
        // rather than throw.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The first view of the type under root whose text or hint contains text (any when null). */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // Depth-first pre-order search. Text and hint are joined with a newline so either can
        // match. A null text matches the first view of the type, and a view that is not a TextView
        // can only match when text is null.
        if (type.isInstance(root) && (text == null || (root instanceof TextView
                && (((TextView) root).getText() + "\n" + ((TextView) root).getHint()).contains(text)))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
