package com.valralor.passengine.emtpasslite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
