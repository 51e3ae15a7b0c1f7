package com.pelnevik.syekh.habaib.bossarponapp;

/**
 * Stand-in for the ad service's settings, which are not rebuilt: only the placement the app names.
 */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPlacement {
        BANNER
    }
}
