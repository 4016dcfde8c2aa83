package com.jalberel.app;

// Passes name and url on to the activity.
class MainActivity$5$1 implements Runnable {
	final com.jalberel.app.MainActivity$5 owner;
	
	MainActivity$5$1(com.jalberel.app.MainActivity$5 owner,java.lang.String name,java.lang.String url){
		this.owner=owner;
		this.name=name;
		this.url=url;
	}
	
	private final java.lang.String name;
	private final java.lang.String url;

	/**
	 * Calls access$30 with the outer listener's activity and the name and url captured at
	 * construction.
	 */
	public void run ()
	{MainActivity.access$30(owner.activity, name, url);
	}
	
}
