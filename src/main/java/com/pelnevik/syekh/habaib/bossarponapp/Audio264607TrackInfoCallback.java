/*
 * Passes a TrackInfoFetcher result, together with the AudioItem it was fetched for, to the
 * Audio264607 screen's showTrackInfo; a load error opens nothing and changes no other field.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

final class Audio264607TrackInfoCallback
	implements TrackInfoFetcher.TrackInfoListener
{
	final Audio264607 activity;
	final AudioItem item;

	Audio264607TrackInfoCallback(Audio264607 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onLoadError(String url, int code) {
        // Only UNREADABLE and NOT_FOUND keep the url, in lastHtml; any other code is ignored.
        if(code == TrackInfoFetcher.UNREADABLE || code == TrackInfoFetcher.NOT_FOUND) {
            // A later matching error replaces the url kept from an earlier one.
            this.activity.lastHtml = url;
        }
    }
}
