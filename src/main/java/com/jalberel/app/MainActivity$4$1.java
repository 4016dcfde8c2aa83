package com.jalberel.app;

// Passes name and url on to the activity.
class MainActivity$4$1 implements Runnable {
	final com.jalberel.app.MainActivity$4 owner;
	
	MainActivity$4$1(com.jalberel.app.MainActivity$4 owner,java.lang.String name,java.lang.String url){
		this.owner=owner;
		this.name=name;
		this.url=url;
	}
	
	private final java.lang.String name;
	private final java.lang.String url;

	/**
	 * Calls access$25 with the outer listener's activity and the name and url captured at
	 * construction.
	 */
	public void run ()
	{MainActivity.access$25(owner.activity, name, url);
	}
	
}
