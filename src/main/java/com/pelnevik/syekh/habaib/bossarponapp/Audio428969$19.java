package com.pelnevik.syekh.habaib.bossarponapp;

import android.widget.Toast;

// Referenced classes of package com.pelnevik.syekh.habaib.bossarponapp:
//            Audio428969

final class Audio428969$19
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Removes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio428969 audio;

    Audio428969$19(Audio428969 audio428969)
    {
        audio = audio428969;
    }
}
