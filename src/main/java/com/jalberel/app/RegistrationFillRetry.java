package com.jalberel.app;

import android.webkit.ValueCallback;

// Retries while the page still reports "missing", up to the try limit; otherwise logs the result.
class RegistrationFillRetry implements ValueCallback<String> {
    final OneSignalUserSync owner;

    RegistrationFillRetry(OneSignalUserSync owner, int[] tries, Runnable[] self) {
        this.owner = owner;
        this.tries = tries;
        this.self = self;
    }

    private final int[] tries;
    private final Runnable[] self;

    /**
     * tries[0] is only read here. While the value contains "missing" and tries[0] is below 6,
     * self[0] reruns after 700 ms. Otherwise the value is logged, including "null".
     */
    @Override
    public void onReceiveValue(String v) {
        if (v != null && v.contains("missing") && tries[0] < 6)
            owner.activity.web.postDelayed(self[0], 700);
        else App.breadcrumb(owner.activity, "v21_regfill_" + v);
    }
}
