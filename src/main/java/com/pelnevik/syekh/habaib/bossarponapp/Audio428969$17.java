package com.pelnevik.syekh.habaib.bossarponapp;

// Referenced classes of package com.pelnevik.syekh.habaib.bossarponapp:
//            Audio428969, AudioItem, TrackDetailsListener, TrackDetails

final class Audio428969$17
    implements TrackDetailsListener
{

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null result leaves artist, album and
        // year empty, so values from an earlier track are not shown.
        audio.removeDialog(3);
        audio.stopRefreshSpin();
        audio.trackInfoTitle = item.title;
        if (trackdetails != null)
        {
            audio.trackInfoArtist = trackdetails.artist;
            audio.trackInfoAlbum = trackdetails.album;
            audio.trackInfoYear = trackdetails.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2) so the flag is already true when the dialog is shown.
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }

    final Audio428969 audio;
    final AudioItem item;

    Audio428969$17(Audio428969 audio428969, AudioItem audioitem)
    {
        audio = audio428969;
        item = audioitem;
    }
}
