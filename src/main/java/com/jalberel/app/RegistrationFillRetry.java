package com.jalberel.app;

// Retries while the page still reports "missing", up to the try limit; otherwise logs the result.
class RegistrationFillRetry implements android.webkit.ValueCallback<java.lang.String> {
	final com.jalberel.app.OneSignalUserSync owner;
	
	RegistrationFillRetry(com.jalberel.app.OneSignalUserSync owner,int[] tries,java.lang.Runnable[] self){
		this.owner=owner;
		this.tries=tries;
		this.self=self;
	}
	
	private final int[] tries;
	private final java.lang.Runnable[] self;

	/**
	 * tries[0] is only read here. While the value contains "missing" and tries[0] is below 6,
	 * self[0] reruns after 700 ms. Otherwise the value is logged, including "null".
	 */
	public void onReceiveValue (java.lang.String v)
	{if (v != null && v.contains("missing") && tries[0] < 6)
        owner.activity.web.postDelayed(self[0], 700);
      else App.breadcrumb(owner.activity, "v21_regfill_" + v);
	}
	
}
