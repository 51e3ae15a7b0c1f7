package com.pelnevik.syekh.habaib.bossarponapp;

// Referenced classes of package com.pelnevik.syekh.habaib.bossarponapp:
//            Audio428969, AudioItem

final class Audio428969$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. Artist, album, year and
        // shoutcast are cleared to empty strings.
        audio.removeDialog(3);
        audio.stopRefreshSpin();
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio428969 audio;
    final AudioItem item;

    Audio428969$18(Audio428969 audio428969, AudioItem audioitem)
    {
        audio = audio428969;
        item = audioitem;
    }
}
