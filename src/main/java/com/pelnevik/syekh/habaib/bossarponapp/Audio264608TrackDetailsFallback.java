/*
 * Runnable that gives the Audio264608 track info dialog for one AudioItem from the item alone. Its
 * end state matches Audio264608TrackDetailsCallback handed null: title and description from the
 * item, artist, album, year and shoutcast empty, scroll 0, and showingTrackInfo true.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

/**
 * Shows the item's title and description with every other field cleared. Unlike
 * Audio264608TrackDetailsCallback, the scroll position is reset before the fields are set.
 */
final class Audio264608TrackDetailsFallback implements Runnable {
    final Audio264608 activity;
    final AudioItem item;

    Audio264608TrackDetailsFallback(Audio264608 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio264608.DIALOG_GETTING_TRACK_INFO);
        activity.stopRefreshIcon();
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio264608.DIALOG_TRACK_INFO);
    }
}
