/*
 * Runnable that closes dialog 3 on the Audio428969 screen and shows a long toast; the trackInfo
 * fields, trackInfoTask and trackInfoItem stay as they were.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.widget.Toast;

final class Audio428969TrackInfoErrorHandler
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio428969 audio;

    Audio428969TrackInfoErrorHandler(Audio428969 audio)
    {
        this.audio = audio;
    }
}
