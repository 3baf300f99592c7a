package com.cytera.gpstestplus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
