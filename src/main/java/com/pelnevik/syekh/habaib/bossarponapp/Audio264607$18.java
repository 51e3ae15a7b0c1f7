package com.pelnevik.syekh.habaib.bossarponapp;

final class Audio264607$18
	implements Runnable
{
	final Audio264607 activity;
	final AudioItem item;

	Audio264607$18(Audio264607 arg1, AudioItem arg2)
	{
		this.activity = arg1;
		this.item = arg2;
	}

	@Override
	final public void run()
	{
		// Shows dialog 2 with only the item's title and description. Unlike the details callback,
		// the pending task and item are cleared here before the fields are set.
		this.activity.removeDialog(3);
		this.activity.hideRefreshItem();
		this.activity.infoTask = null;
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
