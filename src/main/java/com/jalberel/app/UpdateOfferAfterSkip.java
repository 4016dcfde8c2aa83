package com.jalberel.app;

// Passes name and url on to the activity.
class UpdateOfferAfterSkip implements Runnable {
	final com.jalberel.app.SkipCrashReportListener owner;
	
	UpdateOfferAfterSkip(com.jalberel.app.SkipCrashReportListener owner,java.lang.String name,java.lang.String url){
		this.owner=owner;
		this.name=name;
		this.url=url;
	}
	
	private final java.lang.String name;
	private final java.lang.String url;

	/**
	 * Shows the update dialog on the outer listener's activity, with the name and url captured at
	 * construction.
	 */
	public void run ()
	{owner.activity.showUpdateDialog(name, url);
	}
	
}
