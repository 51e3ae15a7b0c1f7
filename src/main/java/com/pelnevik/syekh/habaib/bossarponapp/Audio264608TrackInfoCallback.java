/*
 * Hands a TrackInfoFetcher result, with the AudioItem it was fetched for, to the Audio264608
 * screen's showTrackInfoDialog; a load error opens nothing and touches no other field.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

final class Audio264608TrackInfoCallback implements TrackInfoFetcher.TrackInfoListener {
    final Audio264608 activity;
    final AudioItem item;

    Audio264608TrackInfoCallback(Audio264608 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.showTrackInfoDialog(item, trackInfo);
    }

    @Override
    public final void onLoadError(String url, int code) {

		// Only UNREADABLE and NOT_FOUND keep the url, in lastHtml; any other code is ignored.
		if (code == TrackInfoFetcher.UNREADABLE || code == TrackInfoFetcher.NOT_FOUND) {
			// A later matching error replaces the url kept from an earlier one.
			activity.lastHtml = url;
		}

    }
}
