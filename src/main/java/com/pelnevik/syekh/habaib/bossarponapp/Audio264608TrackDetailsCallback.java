/*
 * Turns the tag details read for one AudioItem into the Audio264608 track info dialog. The
 * progress dialog closes and the refresh icon stops. Title and description come from the item,
 * artist, album and year from the details, and shoutcast is always empty. The dialog opens
 * scrolled to the top. No task or pending-item field is cleared here.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

final class Audio264608TrackDetailsCallback implements TrackDetailsListener {
    final Audio264608 activity;
    final AudioItem item;

    Audio264608TrackDetailsCallback(Audio264608 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        activity.removeDialog(Audio264608.DIALOG_GETTING_TRACK_INFO);
        activity.stopRefreshIcon();
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier item do not
        // remain on screen.
        if(trackDetails != null) {
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoYear = trackDetails.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // showDialog binds the fields to the dialog's views; it runs last.
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(Audio264608.DIALOG_TRACK_INFO);
    }
}
