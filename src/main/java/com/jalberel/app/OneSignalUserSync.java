package com.jalberel.app;

// Logs the OneSignal user in or out to match the user id read from the page.
class OneSignalUserSync implements android.webkit.ValueCallback<java.lang.String> {
	final com.jalberel.app.MainActivity activity;
	
	OneSignalUserSync(com.jalberel.app.MainActivity activity){
		this.activity=activity;
	}
	

	public void onReceiveValue (java.lang.String raw)
	{String uid = raw == null ? "" : raw.replace("\"", "").trim();
        if (uid.equals(activity.osUid == null ? "\u0000" : activity.osUid)) return; // no change
        try {
          if (uid.isEmpty()) { com.onesignal.OneSignal.logout(); activity.osUid = ""; }
          else { com.onesignal.OneSignal.login(uid); activity.osUid = uid; }
        } catch (Throwable ig) { }
	}
	
}
