package com.garridex.otaupdater;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
