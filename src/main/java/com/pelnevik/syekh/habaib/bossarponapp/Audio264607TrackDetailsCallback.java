/*
 * Turns the tag details read for one AudioItem into the Audio264607 track info dialog. The
 * progress dialog and refresh indicator are dropped, and title and description come from the item.
 * Artist, album and year come from the details, and shoutcast is always empty. The screen's
 * infoTask and pendingItem are cleared before the dialog is shown.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

final class Audio264607TrackDetailsCallback
	implements TrackDetailsListener
{
	/**
	 * The screen whose trackInfo fields this callback writes.
	 */
	final Audio264607 activity;
	final AudioItem item;

	Audio264607TrackDetailsCallback(Audio264607 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	final public void onTrackDetails(TrackDetails trackDetails)
	{
		// The progress dialog is removed before the info dialog is shown. A null details object
		// leaves artist, album and year empty rather than holding values from another track.
		this.activity.removeDialog(Audio264607.SHOW_GETTING_TRACK_INFO_DIALOG);
		this.activity.hideRefreshItem();
		this.activity.trackInfoTitle = this.item.title;
		if(trackDetails != null)
		{
			this.activity.trackInfoArtist = trackDetails.artist;
			this.activity.trackInfoAlbum = trackDetails.album;
			this.activity.trackInfoYear = trackDetails.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// All fields are set before showing the info dialog, so the dialog shows this item's values.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.infoTask = null;
		this.activity.pendingItem = null;
		this.activity.showDialog(Audio264607.SHOW_TRACK_INFO_DIALOG);
	}
}
