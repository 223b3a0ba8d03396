package com.renratia.newsongssinhala;

final class Shoutcastradio_1602900325_406e579f4a$16 implements TrackInfoListener
{
	final Shoutcastradio_1602900325_406e579f4a			outer;
	final AudioItem		item;

	Shoutcastradio_1602900325_406e579f4a$16 (
		final Shoutcastradio_1602900325_406e579f4a shoutcastradio_1602900325_406e579f4a,
		final AudioItem item_param2
	) {
		super();
		outer = shoutcastradio_1602900325_406e579f4a;
		item = item_param2;
	}

	@Override
	public final void onTrackInfo (
			final TrackInfo trackInfo
	) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Shoutcastradio_1602900325_406e579f4a.access$4300(outer);
		outer.dialogStationName = item.title;
		// A null trackInfo blanks the fields, so every dialog field is overwritten and nothing
		// from an earlier item carries into dialog 2.
		if (!(trackInfo == null)) {
			outer.dialogArtist = trackInfo.artist;
			outer.dialogSongTitle = trackInfo.title;
			outer.dialogAlbum = trackInfo.album;
		} else {
			outer.dialogArtist = "";
			outer.dialogSongTitle = "";
			outer.dialogAlbum = "";
		}
		outer.dialogExtraInfo = "";
		outer.dialogStationDescription = item.description;
		Shoutcastradio_1602900325_406e579f4a.access$4100(outer);
		outer.trackInfoShown = true;
		Shoutcastradio_1602900325_406e579f4a.access$4500(outer);
		outer.showDialog(2);
	}

}
