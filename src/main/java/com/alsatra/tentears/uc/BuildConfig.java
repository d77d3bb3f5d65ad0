package com.alsatra.tentears.uc;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
