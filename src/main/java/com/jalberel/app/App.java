package com.jalberel.app;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;

/**
 * App — يهيّئ OneSignal لإشعارات الدفع (الأندرويد).
 */
public class App extends Application {

    public static final String OS_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    @Override
    protected void attachBaseContext(android.content.Context base) {
        // Installed here rather than in onCreate so that crashes thrown later in startup,
        // including in onCreate, reach this handler.
        super.attachBaseContext(base);
        installCrashLogger(base);
    }

    private void installCrashLogger(final android.content.Context ctx) {
        // The current handler is captured before it is replaced so the crash can be passed on to
        // it afterwards. Without this chaining, the platform's own crash handling would never run.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // 1) log it
                logError(ctx, "uncaught", e);
                // 2) show a short description of the crash as a Toast before dying.
                try {
                    final String brief = (e.getClass().getSimpleName()+": "+String.valueOf(e.getMessage()));
                    // Caps the shown text at 120 characters. A 200-character brief keeps only its
                    // first 120.
                    final String footer = "\u062e\u0637\u0623: "+(brief.length()>120?brief.substring(0,120):brief);
                    // A toast needs a running looper, and the crashing thread (the main one too) only
                    // sleeps and dies from here, so the toast is shown from a looper thread of its own.
                    new Thread(new Runnable(){
                        @Override public void run(){ android.os.Looper.prepare(); android.widget.Toast.makeText(ctx, footer, android.widget.Toast.LENGTH_LONG).show(); android.os.Looper.loop(); }
                    }).start();
                } catch (Throwable ig) { }
                // give the toast a moment before terminating
                try { Thread.sleep(1500); } catch (Throwable ig) { }
                // hand over to the previous handler, or kill the process
                if (prev != null) prev.uncaughtException(t, e);
                else android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    /** Appends a breadcrumb line to boot.log. */
    public static void breadcrumb(android.content.Context ctx, String msg) {
        try {
            java.io.File f = new java.io.File(ctx.getFilesDir(), "boot.log");
            // cap the log: if over ~30KB, keep only the tail (~15KB).
            if (f.length() > 30000L) {
                int keep = 15000;
                byte[] buf = new byte[keep];
                java.io.FileInputStream fin = new java.io.FileInputStream(f);
                // Keeps the last 15000 bytes. For example, a 40000-byte log skips the first 25000.
                fin.skip(f.length() - keep);
                int n = fin.read(buf); fin.close();
                // Opening with append set to false truncates the file, so only the kept tail
                // remains.
                java.io.FileWriter fw2 = new java.io.FileWriter(f, false);
                if (n > 0) fw2.write(new String(buf, 0, n, "UTF-8"));
                fw2.close();
            }
            // Opens in append mode, so each call adds one line.
            java.io.FileWriter fw = new java.io.FileWriter(f, true);
            fw.write(msg + "\n"); fw.close();
        } catch (Throwable ig) { }
    }

    /** No crash recorded (crash.txt missing or empty) → reset the trace log.
     * Only a real crash (written to crash.txt by logError) leaves the log behind. */
    public static void resetLogIfNoCrash(android.content.Context ctx) {
        try {
            java.io.File c = new java.io.File(ctx.getFilesDir(), "crash.txt");
            if (!c.exists() || c.length() == 0L) {
                java.io.File b = new java.io.File(ctx.getFilesDir(), "boot.log");
                b.delete();
            }
        } catch (Throwable ig) { }
    }

    public static void logError(android.content.Context ctx, String where, Throwable e) {
        try {
            java.io.StringWriter sw = new java.io.StringWriter();
            // printStackTrace also writes any "Caused by" chain.
            e.printStackTrace(new java.io.PrintWriter(sw));
            java.io.File f = new java.io.File(ctx.getFilesDir(), "crash.txt");
            // Appends, so earlier entries stay. This method never truncates crash.txt.
            java.io.FileWriter fw = new java.io.FileWriter(f, true);
            // Each entry starts with a header line of the form "=== <where> <epoch millis>".
            fw.write("=== " + where + " " + System.currentTimeMillis() + "\n"
                    + sw.toString() + "\n");
            fw.close();
        } catch (Throwable ignore) { /* never crash the crash logger */ }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Written before OneSignal starts, so boot.log shows startup got this far even if the init
        // throws.
        breadcrumb(this, "app_oncreate");
        try {
            // The whole OneSignal init is wrapped in its own try/catch so a
            // failure there doesn't stop the app.
            OneSignal.getDebug().setLogLevel(LogLevel.WARN);
            OneSignal.initWithContext(this, OS_APP_ID);

            // This is the Application, not an Activity, so starting the activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            final App appCtx = this;
            OneSignal.getNotifications().addClickListener(new INotificationClickListener() {
                @Override
                public void onClick(INotificationClickEvent event) {
                    String url = null;
                    try {
                        // A non-empty "url" in additionalData takes priority over the launch URL.
                        // An empty string counts as absent.
                        org.json.JSONObject data = event.getNotification().getAdditionalData();
                        if (data != null) {
                            String u = data.optString("url", "");
                            if (!u.isEmpty()) url = u;
                        }
                        if (url == null) {
                            url = event.getNotification().getLaunchURL();
                        }
                    } catch (Throwable ig) { }

                    boolean inside = false;
                    if (url != null) {
                        try {
                            // The host must equal SITE_HOST or end with "." + SITE_HOST. So
                            // m.shop.example matches, but xshop.example does not.
                            String host = Uri.parse(url).getHost();
                            inside = host != null
                                    && (host.equals(MainActivity.SITE_HOST) || host.endsWith("." + MainActivity.SITE_HOST));
                        } catch (Throwable ig) { }
                    }

                    // Links to other hosts are left alone; no link or an own link opens the app.
                    if (url == null || inside) {
                        try {
                            Intent open = new Intent(appCtx, MainActivity.class);
                            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // The open_url extra is set only for an inside link. With no link, the
                            // app opens without it.
                            if (inside) open.putExtra("open_url", url);
                            appCtx.startActivity(open);
                        } catch (Throwable ig) { }
                    }
                }
            });
            // Logged only after init and listener registration both succeed.
            breadcrumb(this, "onesignal_ok");
        } catch (Throwable e) {
            // OneSignal failed — log it and carry on.
            logError(this, "onesignal_init", e);
        }
    }
}
