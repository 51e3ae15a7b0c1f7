package com.pelnevik.syekh.habaib.bossarponapp;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets a track as the ringtone, notification or alarm sound (started by the audio screens with
 * the track, its playlist's folder and the sound type). Setting the sound is not written yet; the
 * service takes the request and does nothing with it.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
