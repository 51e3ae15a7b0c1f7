package com.pelnevik.syekh.habaib.bossarponapp;

final class TrackDetailsCallbackB implements TrackDetailsListener {
    final Audio269095 activity;
    final AudioItem item;

    TrackDetailsCallbackB(Audio269095 audio269095, AudioItem audioitem) {
        activity = audio269095;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier item do not
        // remain on screen.
        if(trackdetails != null) {
            activity.trackInfoArtist = trackdetails.artist;
            activity.trackInfoAlbum = trackdetails.album;
            activity.trackInfoYear = trackdetails.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog scrolls from the top; showDialog(2) runs last, after the task and item are
        // cleared.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
