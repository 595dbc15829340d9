package com.sellarel.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
