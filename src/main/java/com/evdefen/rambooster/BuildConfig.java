package com.evdefen.rambooster;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
