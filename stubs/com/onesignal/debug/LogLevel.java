// Stand-in for the OneSignal push SDK's log level (see OneSignal.java): only the level the app sets.
package com.onesignal.debug;

public enum LogLevel { WARN }
