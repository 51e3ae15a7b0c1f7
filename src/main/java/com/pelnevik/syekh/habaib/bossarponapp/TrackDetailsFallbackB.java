package com.pelnevik.syekh.habaib.bossarponapp;

/**
 * Shows the item's title and description with every other field cleared. Unlike
 * TrackDetailsCallbackB, the task and item are cleared before the fields are set.
 */
final class TrackDetailsFallbackB implements Runnable {
    final Audio269095 activity;
    final AudioItem item;

    TrackDetailsFallbackB(Audio269095 audio269095, AudioItem audioitem) {
        activity = audio269095;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
