/*
 * Runnable for the Audio264607 screen when track info cannot be fetched; unlike the details
 * callbacks it leaves the trackInfo fields, infoTask, pendingItem and the refresh indicator
 * untouched.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.widget.Toast;

final class Audio264607TrackInfoErrorHandler
	implements Runnable
{
	final Audio264607 activity;

	Audio264607TrackInfoErrorHandler(Audio264607 activity)
	{
		this.activity = activity;
	}

	@Override
	final public void run()
	{
		// Removes the progress dialog and shows a long toast in place of the info dialog.
		this.activity.removeDialog(Audio264607.SHOW_GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
