/*
 * Runnable that opens dialog 2 on the Audio428969 screen from the AudioItem alone. Its end state
 * equals that of Audio428969TrackDetailsCallback given null details: the refresh spin is stopped
 * and trackInfoTask and trackInfoItem are cleared.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

final class Audio428969TrackDetailsFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. Artist, album, year and
        // shoutcast are cleared to empty strings.
        audio.removeDialog(3);
        audio.stopRefreshSpin();
        // The task and item are dropped first, before any trackInfo field is written.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio428969 audio;
    final AudioItem item;

    Audio428969TrackDetailsFallback(Audio428969 audio, AudioItem audioItem)
    {
        this.audio = audio;
        item = audioItem;
    }
}
