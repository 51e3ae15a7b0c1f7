package com.pelnevik.syekh.habaib.bossarponapp;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; the track info fields are left as they were.
 */
final class TrackInfoErrorHandlerB implements Runnable {
    final Audio269095 activity;

    TrackInfoErrorHandlerB(Audio269095 audio269095) {
        activity = audio269095;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, com.pelnevik.syekh.habaib.bossarponapp.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
