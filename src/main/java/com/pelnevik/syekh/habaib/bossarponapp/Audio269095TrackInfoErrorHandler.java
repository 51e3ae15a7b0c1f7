/*
 * Runnable for the Audio269095 screen when track info cannot be fetched; unlike the fallback it
 * does not call hideRefreshProgress, and it leaves infoTask and pendingItem as they were.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; the track info fields are left as they were.
 */
final class Audio269095TrackInfoErrorHandler implements Runnable {
    final Audio269095 activity;

    Audio269095TrackInfoErrorHandler(Audio269095 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
