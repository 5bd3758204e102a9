package com.evnevo.citylineapps;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
