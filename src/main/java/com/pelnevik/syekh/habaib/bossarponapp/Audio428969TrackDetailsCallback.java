/*
 * Applies tag details read for one AudioItem to the Audio428969 screen. Dialog 3 goes and the
 * refresh spin stops. The item supplies title and description, the details supply artist, album
 * and year, and shoutcast is emptied. The scroll resets, and trackInfoTask and trackInfoItem are
 * cleared before dialog 2 opens. The fields are declared after the method but are set by the
 * constructor, before any call can reach it.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

final class Audio428969TrackDetailsCallback
    implements TrackDetailsListener
{

    @Override
    public final void onTrackDetails(TrackDetails trackDetails)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null result leaves artist, album and
        // year empty, so values from an earlier track are not shown.
        audio.removeDialog(3);
        audio.stopRefreshSpin();
        audio.trackInfoTitle = item.title;
        if (trackDetails != null)
        {
            audio.trackInfoArtist = trackDetails.artist;
            audio.trackInfoAlbum = trackDetails.album;
            audio.trackInfoYear = trackDetails.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2) so the flag is already true when the dialog is shown.
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }

    final Audio428969 audio;
    final AudioItem item;

    Audio428969TrackDetailsCallback(Audio428969 audio, AudioItem audioItem)
    {
        this.audio = audio;
        item = audioItem;
    }
}
