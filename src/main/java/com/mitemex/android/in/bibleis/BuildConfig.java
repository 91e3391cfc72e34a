package com.mitemex.android.in.bibleis;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
