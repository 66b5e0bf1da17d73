package com.elrora.mmmminisystem;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
