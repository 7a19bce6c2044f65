package com.renlalia.fortconquer;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
