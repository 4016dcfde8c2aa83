package com.jalberel.app;

import android.content.DialogInterface;

// Clears the reports when the dialog button is pressed.
class SkipCrashReportListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    SkipCrashReportListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The button index is ignored. Any press clears the reports.
     */
    @Override
    public void onClick(DialogInterface di, int i) {
        activity.cleanupReports();
    }
}
