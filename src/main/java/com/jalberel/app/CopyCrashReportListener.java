package com.jalberel.app;

// Copies the text to the clipboard, then clears the reports.
class CopyCrashReportListener implements android.content.DialogInterface.OnClickListener {
	final com.jalberel.app.MainActivity activity;
	
	CopyCrashReportListener(com.jalberel.app.MainActivity activity,java.lang.String text){
		this.activity=activity;
		this.text=text;
	}
	
	private final java.lang.String text;

	/**
	 * Clipboard or toast failures are swallowed, so cleanupReports always runs after the copy
	 * attempt. The clip is labelled "crash".
	 */
	public void onClick (android.content.DialogInterface di, int i)
	{try {android.content.ClipboardManager cm = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
cm.setPrimaryClip(android.content.ClipData.newPlainText("crash", text));
android.widget.Toast.makeText(activity, "\u0627\u062a\u0646\u0633\u062e", android.widget.Toast.LENGTH_SHORT).show();} catch (Throwable ig) { }
activity.cleanupReports();
	}
	
}
