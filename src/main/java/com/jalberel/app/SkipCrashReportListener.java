package com.jalberel.app;

// Clears the reports when the dialog button is pressed.
class SkipCrashReportListener implements android.content.DialogInterface.OnClickListener {
	final com.jalberel.app.MainActivity activity;
	
	SkipCrashReportListener(com.jalberel.app.MainActivity activity){
		this.activity=activity;
	}
	

	/**
	 * The button index is ignored. Any press clears the reports.
	 */
	public void onClick (android.content.DialogInterface di, int i)
	{activity.cleanupReports();
	}
	
}
