/*
 * Forwards a TrackInfoFetcher result and the AudioItem it belongs to into the Audio269095 screen's
 * showTrackInfo; a load error opens nothing and at most records the url.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

final class Audio269095TrackInfoCallback implements TrackInfoFetcher.TrackInfoListener {
    final Audio269095 activity;
    final AudioItem item;

    Audio269095TrackInfoCallback(Audio269095 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLoadError(String url, int code) {

		// Only UNREADABLE and NOT_FOUND keep the url, in lastBadHtml; any other code is ignored.
		if (code == TrackInfoFetcher.UNREADABLE || code == TrackInfoFetcher.NOT_FOUND) {
			// A later matching error replaces the url kept from an earlier one.
			activity.lastBadHtml = url;
		}

    }
}
