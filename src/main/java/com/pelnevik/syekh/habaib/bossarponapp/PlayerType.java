/*
 * There is a single constant, so every screen plays the same way.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

/** How the audio screens play their tracks: through AudioService, streaming each one. */
public enum PlayerType {
    STREAM
}
