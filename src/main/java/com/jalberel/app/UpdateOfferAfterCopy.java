package com.jalberel.app;

// Passes name and url on to the activity.
class UpdateOfferAfterCopy implements Runnable {
	final com.jalberel.app.CopyCrashReportListener owner;
	
	UpdateOfferAfterCopy(com.jalberel.app.CopyCrashReportListener owner,java.lang.String name,java.lang.String url){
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
