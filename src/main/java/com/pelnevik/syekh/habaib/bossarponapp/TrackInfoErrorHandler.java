package com.pelnevik.syekh.habaib.bossarponapp;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; the track info fields are left as they were.
 */
final class TrackInfoErrorHandler implements Runnable {
    final Audio264608 activity;

    TrackInfoErrorHandler(Audio264608 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, com.pelnevik.syekh.habaib.bossarponapp.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
