package com.jalberel.app;

// Passes name and url on to the activity.
class UpdateOfferAfterCopy implements Runnable {
    final CopyCrashReportListener owner;

    UpdateOfferAfterCopy(CopyCrashReportListener owner, String name, String url) {
        this.owner = owner;
        this.name = name;
        this.url = url;
    }

    private final String name;
    private final String url;

    /**
     * Shows the update dialog on the outer listener's activity, with the name and url captured at
     * construction.
     */
    @Override
    public void run() {
        owner.activity.showUpdateDialog(name, url);
    }
}
