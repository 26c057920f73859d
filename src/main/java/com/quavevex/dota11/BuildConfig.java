package com.quavevex.dota11;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
