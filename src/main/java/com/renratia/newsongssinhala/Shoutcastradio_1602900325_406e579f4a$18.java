package com.renratia.newsongssinhala;

import android.widget.Toast;

final class Shoutcastradio_1602900325_406e579f4a$18 implements Runnable
{
	final Shoutcastradio_1602900325_406e579f4a			outer;

	Shoutcastradio_1602900325_406e579f4a$18 (
		final Shoutcastradio_1602900325_406e579f4a shoutcastradio_1602900325_406e579f4a
	) {
		super();
		outer = shoutcastradio_1602900325_406e579f4a;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is dismissed before the toast; duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

}
