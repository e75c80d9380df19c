package com.ellevik.newplayer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
