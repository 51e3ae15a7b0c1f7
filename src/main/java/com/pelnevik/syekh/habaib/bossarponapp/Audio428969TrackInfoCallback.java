/*
 * Passes a TrackInfoFetcher result and the AudioItem it was fetched for to the Audio428969
 * screen's showTrackInfo; a load error opens nothing and at most records the url.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

final class Audio428969TrackInfoCallback
    implements TrackInfoFetcher.TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLoadError(String url, int code)
    {
        // Only UNREADABLE and NOT_FOUND keep the url, in lastBadHtml; any other code is ignored.
        if (code == TrackInfoFetcher.UNREADABLE || code == TrackInfoFetcher.NOT_FOUND)
        {
            // Each matching error replaces the url kept from the one before.
            audio.lastBadHtml = url;
        }
    }

    final Audio428969 audio;
    final AudioItem item;

    Audio428969TrackInfoCallback(Audio428969 audio, AudioItem audioItem)
    {
        this.audio = audio;
        item = audioItem;
    }
}
