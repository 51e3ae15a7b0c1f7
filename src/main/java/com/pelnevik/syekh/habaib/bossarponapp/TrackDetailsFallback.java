package com.pelnevik.syekh.habaib.bossarponapp;

/**
 * Shows the item's title and description with every other field cleared. Unlike
 * TrackDetailsCallback, the layout is refreshed before the fields are set.
 */
final class TrackDetailsFallback implements Runnable {
    final Audio264608 activity;
    final AudioItem item;

    TrackDetailsFallback(Audio264608 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopRefreshIcon();
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
