package net.eldenix.arthdrtrial;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
