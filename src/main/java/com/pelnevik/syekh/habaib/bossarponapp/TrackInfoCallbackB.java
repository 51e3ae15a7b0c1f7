package com.pelnevik.syekh.habaib.bossarponapp;

final class TrackInfoCallbackB implements TrackInfoFetcher.TrackInfoListener {
    final Audio269095 activity;
    final AudioItem item;

    TrackInfoCallbackB(Audio269095 audio269095, AudioItem audioitem) {
        activity = audio269095;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onLoadError(String s, int i) {

		// Only error codes -3 and -1 keep the text, in lastBadHtml; any other code is ignored.
		if (i == -3 || i == -1) {
			activity.lastBadHtml = s;
		}

    }
}
