/*
 * Runnable that opens dialog 2 on the Audio269095 screen using only an AudioItem's title and
 * description. Its end state equals that of Audio269095TrackDetailsCallback given null details:
 * refresh progress hidden, infoTask and pendingItem null, scroll 0, and showingTrackInfo true.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

/**
 * Shows the item's title and description with every other field cleared. Unlike
 * Audio269095TrackDetailsCallback, the task and item are cleared before the fields are set.
 */
final class Audio269095TrackDetailsFallback implements Runnable {
    final Audio269095 activity;
    final AudioItem item;

    Audio269095TrackDetailsFallback(Audio269095 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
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
