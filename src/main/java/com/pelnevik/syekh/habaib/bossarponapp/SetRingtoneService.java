/*
 * Works one intent at a time on the IntentService worker thread. It picks the public folder for
 * the sound type, inserts a media store item flagged for that type, copies the track into it
 * through copy, then makes the item's uri the default for the type. The result broadcast goes out
 * whether or not this worked, once per request.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (started by the audio screens with
 * the track, its playlist's folder and the sound type, a RingtoneManager.TYPE_*): copies the track
 * into the storage's folder for that kind of sound as a media store item, and makes that item the
 * default sound. Answers with the local broadcast RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras and broadcast actions are this prefix plus a name, for example PREFIX + "AUDIO_ITEM"
     * for the track and PREFIX + "RINGTONE_SET" for success.
     */
    private static final String PREFIX = "com.pelnevik.syekh.habaib.bossarponapp.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification, including TYPE_ALL, goes to the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The new file keeps the track's own file name; for example, "clips/bell.mp3" gives
        // "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        String result = "ERROR";
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the uri's extension, for example "mp3" gives "audio/mpeg";
            // an unknown extension stores null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the storage's folder and gives it to write.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                // Before Android 10 the file is written directly into the public folder, and its
                // path is registered through the DATA column.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = new FileOutputStream(file);
            }
            // The default is set only after copy has written and closed the file, so it never
            // points at a partly written item; a failing copy skips it and the broadcast says
            // ERROR.
            copy(item, folder, out);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track (an asset in the playlist's folder, a file, or a URL) to out, and closes it. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // The outer finally closes out even when opening the input throws, so the stream opened by
        // onHandleIntent is always closed.
        try {
            // An asset is looked up under the folder when one is given; for example, folder
            // "tones" and uri "bell.mp3" open "tones/bell.mp3". A null or empty folder opens the
            // uri at the assets root.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : item.source == AudioItem.Source.FILE ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
    }
}
