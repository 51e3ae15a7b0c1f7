package com.pelnevik.syekh.habaib.bossarponapp;

final class TrackDetailsCallback implements TrackDetailsListener {
    final Audio264608 activity;
    final AudioItem item;

    TrackDetailsCallback(Audio264608 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        activity.removeDialog(3);
        activity.stopRefreshIcon();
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
        // showDialog(2) binds the fields to the dialog's views; it runs last.
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
