package com.gardatix.apicalls;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
