package com.pelnevik.syekh.habaib.bossarponapp;

import android.widget.Toast;

final class Audio264607$19
	implements Runnable
{
	final Audio264607 activity;

	Audio264607$19(Audio264607 arg1)
	{
		this.activity = arg1;
	}

	@Override
	final public void run()
	{
		// Removes dialog 3 and shows a long toast in place of the info dialog.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
