/*
 * Shows the Audio264607 track info dialog for one AudioItem, filling only title and description
 * and resetting the scroll to the top. It leaves the screen in the same end state as
 * Audio264607TrackDetailsCallback given null details: every trackInfo field, the flag, infoTask
 * and pendingItem end up alike.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

final class Audio264607TrackDetailsFallback
	implements Runnable
{
	final Audio264607 activity;
	final AudioItem item;

	Audio264607TrackDetailsFallback(Audio264607 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	final public void run()
	{
		// Shows the info dialog with only the item's title and description. Unlike the details
		// callback, the pending task and item are cleared here before the fields are set.
		this.activity.removeDialog(Audio264607.SHOW_GETTING_TRACK_INFO_DIALOG);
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
		this.activity.showDialog(Audio264607.SHOW_TRACK_INFO_DIALOG);
	}
}
