package com.pelnevik.syekh.habaib.bossarponapp;

// Referenced classes of package com.pelnevik.syekh.habaib.bossarponapp:
//            Audio428969, AudioItem, TrackInfoFetcher, TrackInfo

final class Audio428969$16
    implements TrackInfoFetcher.TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only codes -3 and -1 keep the failure text in lastBadHtml. Any other code is ignored.
        if (i == -3 || i == -1)
        {
            audio.lastBadHtml = s;
        }
    }

    final Audio428969 audio;
    final AudioItem item;

    Audio428969$16(Audio428969 audio428969, AudioItem audioitem)
    {
        audio = audio428969;
        item = audioitem;
    }
}
