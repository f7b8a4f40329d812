package com.fenvato.bombomgame;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
