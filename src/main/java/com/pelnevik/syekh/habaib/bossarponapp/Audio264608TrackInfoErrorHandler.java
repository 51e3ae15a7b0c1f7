/*
 * Runnable used on the Audio264608 screen when track info cannot be fetched. Unlike the details
 * fallback, it does not call stopRefreshIcon or open the info dialog.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast; the track info fields are left as they were.
 */
final class Audio264608TrackInfoErrorHandler implements Runnable {
    final Audio264608 activity;

    Audio264608TrackInfoErrorHandler(Audio264608 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio264608.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
