package com.renratia.newsongssinhala;

/**
 * Fills dialog 2 with station data only; artist, title, album and extra info are always blank.
 */
final class Shoutcastradio_1602900325_406e579f4a$17 implements Runnable
{
	final Shoutcastradio_1602900325_406e579f4a			outer;
	final AudioItem		item;

	Shoutcastradio_1602900325_406e579f4a$17 (
		final Shoutcastradio_1602900325_406e579f4a shoutcastradio_1602900325_406e579f4a,
		final AudioItem item_param2
	) {
		super();
		outer = shoutcastradio_1602900325_406e579f4a;
		item = item_param2;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Shoutcastradio_1602900325_406e579f4a.access$4300(outer);
		// Unlike the trackInfo listener, access$4500 runs here before the dialog fields are set.
		Shoutcastradio_1602900325_406e579f4a.access$4500(outer);
		outer.dialogStationName = item.title;
		outer.dialogArtist = "";
		outer.dialogSongTitle = "";
		outer.dialogAlbum = "";
		outer.dialogExtraInfo = "";
		outer.dialogStationDescription = item.description;
		Shoutcastradio_1602900325_406e579f4a.access$4100(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}

}
