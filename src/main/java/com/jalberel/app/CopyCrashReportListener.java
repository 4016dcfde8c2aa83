/*
 * Copies a crash-report text to the clipboard when a dialog button is pressed, shows a brief
 * toast, and then has the activity clear its stored reports.
 */
package com.jalberel.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

// Copies the text to the clipboard, then clears the reports.
class CopyCrashReportListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CopyCrashReportListener(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    private final String text;

    @Override
    public void onClick(DialogInterface di, int i) {
        try {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("crash", text));
            Toast.makeText(activity, "\u0627\u062a\u0646\u0633\u062e", Toast.LENGTH_SHORT).show();
        } catch (Throwable ig) { }
        // This call sits outside the try, so the reports are cleared even when the clipboard
        // service or toast throws.
        activity.cleanupReports();
    }
}
