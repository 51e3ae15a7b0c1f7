package com.pelnevik.syekh.habaib.bossarponapp;

final class TrackInfoCallback implements TrackInfoFetcher.TrackInfoListener {
    final Audio264608 activity;
    final AudioItem item;

    TrackInfoCallback(Audio264608 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.showTrackInfoDialog(item, trackinfo);
    }

    @Override
    public final void onLoadError(String s, int i) {

		// Only error codes -3 and -1 keep the text, in lastHtml; any other code is ignored.
		if (i == -3 || i == -1) {
			activity.lastHtml = s;
		}

    }
}
