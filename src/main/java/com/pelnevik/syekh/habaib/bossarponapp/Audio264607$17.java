package com.pelnevik.syekh.habaib.bossarponapp;

final class Audio264607$17
	implements TrackDetailsListener
{
	final Audio264607 activity;
	final AudioItem item;

	Audio264607$17(Audio264607 arg1, AudioItem arg2)
	{
		this.activity = arg1;
		this.item = arg2;
	}

	@Override
	final public void onTrackDetails(TrackDetails arg3)
	{
		// Dialog 3 is removed before dialog 2 is shown. A null details object leaves artist, album
		// and year empty rather than holding values from another track.
		this.activity.removeDialog(3);
		this.activity.hideRefreshItem();
		this.activity.trackInfoTitle = this.item.title;
		if(arg3 != null)
		{
			this.activity.trackInfoArtist = arg3.artist;
			this.activity.trackInfoAlbum = arg3.album;
			this.activity.trackInfoYear = arg3.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// All fields are set before showing dialog 2, so the dialog shows this item's values.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.infoTask = null;
		this.activity.pendingItem = null;
		this.activity.showDialog(2);
	}
}
