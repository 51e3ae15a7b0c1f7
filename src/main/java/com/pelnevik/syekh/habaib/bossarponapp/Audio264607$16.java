package com.pelnevik.syekh.habaib.bossarponapp;

final class Audio264607$16
	implements TrackInfoFetcher.TrackInfoListener
{
	final Audio264607 activity;
	final AudioItem item;

	Audio264607$16(Audio264607 arg1, AudioItem arg2)
	{
		this.activity = arg1;
		this.item = arg2;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onLoadError(String url, int error) {
        // Only error codes -3 and -1 store the url in lastHtml; other codes are ignored.
        if(error == -3 || error == -1) {
            this.activity.lastHtml = url;
        }
    }
}
