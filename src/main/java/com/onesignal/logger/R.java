package com.onesignal.logger;

public final class R {}
