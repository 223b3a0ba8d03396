package com.renratia.newsongssinhala;

/**
 * Track info loader callback bound to one item.
 */
final class Shoutcastradio_1602900325_406e579f4a$15 implements TrackInfoLoader.Callback
{
	final Shoutcastradio_1602900325_406e579f4a			outer;
	final AudioItem		item;

	Shoutcastradio_1602900325_406e579f4a$15 (
		final Shoutcastradio_1602900325_406e579f4a shoutcastradio_1602900325_406e579f4a,
		final AudioItem item_param2
	) {
		super();
		outer = shoutcastradio_1602900325_406e579f4a;
		item = item_param2;
	}

	@Override
	public final void onTrackInfoLoaded (
			final ShoutcastInfo shoutcastInfo
	) {
		Shoutcastradio_1602900325_406e579f4a.access$2700(outer, item, shoutcastInfo);
	}

	@Override
	public final void onError (
			final String string,						// errorMessage
			final int error
	) {
		// Only error codes -3 and -1 record the message; any other code leaves lastTrackInfoError
		// as it was.
		if (
			   error == -3
			|| error == -1
		) {
			outer.lastTrackInfoError = string;
		}
	}

}
