/*
 * Builds the Audio269095 track info state from tag details read for one AudioItem. Dialog 3 is
 * removed and the refresh progress hidden. Title and description come from the item, artist, album
 * and year from the details, and shoutcast is always empty. The dialog ids are used as bare
 * numbers: 3 for the dialog being closed and 2 for the one opened.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

final class Audio269095TrackDetailsCallback implements TrackDetailsListener {
    final Audio269095 activity;
    final AudioItem item;

    Audio269095TrackDetailsCallback(Audio269095 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        activity.removeDialog(3);
        activity.hideRefreshProgress();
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
        // The dialog scrolls from the top; showDialog(2) runs last, after the task and item are
        // cleared.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
