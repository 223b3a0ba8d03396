/*
 * Opens the Shoutcast radio screen on a local test server. The server serves a PLS file listing
 * two streams, one live and one unreachable, plus a 7.html status page for the live one. The tests
 * play and stop stations from rows and from the context menu, and check that reopening the screen
 * shows the station already playing. They also open the track-info dialog, whose artist and song
 * come from the last field of the status page. A last test calls the track-info loader directly,
 * to map its error codes onto the messages the screen keeps.
 */
package com.renratia.newsongssinhala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
	private static final String STATION = "http://localhost:8177/stream";
	/** A station whose server is down. */
	private static final String SILENT_STATION = "http://127.0.0.1:1/stream";
	private TestServer server;
	private Services services;
	private AudioService player;
	private Shoutcastradio_1602900325_406e579f4a radio;

	@Before
	public void setUp() throws Exception {
		// Only PLAYLIST_LOADED is recorded, so services.broadcasts counts the loads.
		services = new Services("com.renratia.newsongssinhala.Shoutcastradio_1602900325_406e579f4a.PlaylistManager.broadcast.PLAYLIST_LOADED");
		String pls = services.app.getResources().getStringArray(R.array.Shoutcastradio_1602900325_406e579f4a_track_files)[0];
		// The status page's last field holds the artist and song separated by " - ", which the
		// dialog shows apart.
		server = new TestServer().standFor(pls)
				.serve(URI.create(pls).getPath(), 200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=2\nFile1=" + STATION
						+ "\nFile2=" + SILENT_STATION + "\nVersion=2\n").getBytes())
				.serve("/7.html", 200, "text/html", "<html><body>3,1,5,32,4,64,Kasun - Mal Pipila</body></html>".getBytes());
		// Every stream reports an hour-long duration to the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		player = services.get(AudioService.class);
		radio = open();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private Shoutcastradio_1602900325_406e579f4a open() {
		Shoutcastradio_1602900325_406e579f4a activity =
				Robolectric.buildActivity(Shoutcastradio_1602900325_406e579f4a.class).setup().get();
		services.pump();
		return activity;
	}

	private View row(int index) {
		return Services.row(radio, index);
	}

	private void contextMenu(int index, int title) {
		assertTrue(radio.onContextItemSelected(Services.contextMenuItem(radio, row(index), title)));
		services.pump();
	}

	private String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheStationsOfThePlaylistFile() {
		RecyclerView list = radio.findViewById(R.id.recycler);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Sinhala Radio", ((TextView) row(0).findViewById(R.id.title_text)).getText().toString());

		radio = open();
		// Across both opens only one broadcast is recorded in total.
		assertEquals(1, services.broadcasts.size());
		assertEquals(2, ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void playsAndStopsAStation() {
		row(0).performClick();
		services.pump();
		assertTrue(player.isPlaying());
		assertEquals(STATION, player.getCurrentItem().uri);
		assertEquals(3, player.getPlayerType());
		assertEquals("Sinhala Radio", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
		radio.findViewById(R.id.stop).performClick();
		services.pump();
		assertTrue(player.isStopped());

		// Play and Stop are also reachable from the row's context menu, with the same effect as
		// the tap and the stop button.
		contextMenu(0, R.string.audio_context_menu_play);
		assertTrue(player.isPlaying());
		contextMenu(0, R.string.audio_context_menu_stop);
		assertTrue(player.isStopped());

		// opened again while the second station plays, the screen shows it and stops it
		row(1).performClick();
		services.pump();
		// The reopened screen must find the second station already playing, show its title in the
		// player bar, and draw its row in bold.
		radio = open();
		TextView station = row(1).findViewById(R.id.title_text);
		assertEquals(station.getText().toString(), ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
		assertEquals(Typeface.BOLD, station.getTypeface().getStyle());
		contextMenu(1, R.string.audio_context_menu_stop);
		assertTrue(player.isStopped());
	}

	@Test
	public void showsTheTrackInfoOfAStation() throws Exception {
		contextMenu(0, R.string.audio_context_menu_track_info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String newline = System.getProperty("line.separator");
		// The dialog title is the station name, then two line separators, then the song title.
		assertEquals("Sinhala Radio" + newline + newline + "Mal Pipila", text(dialog, R.id.title_text));
		assertEquals("Kasun", text(dialog, R.id.artist_text));
		assertEquals("Sinhala songs, live", text(dialog, R.id.description_text));
		assertTrue(radio.trackInfoShown);
		// button1 is the dialog's positive button. Idling the main looper runs the dismissal,
		// which clears trackInfoShown.
		dialog.findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(radio.trackInfoShown);
		// Android prepares a dialog each time it shows; Robolectric only when it creates it
		radio.removeDialog(2);

		// Replacing the page with empty fields leaves no song and no artist, so the title is the
		// station name alone and the artist view is hidden.
		server.serve("/7.html", 200, "text/html", "<html><body>0,1,0,32,0,64,</body></html>".getBytes());
		contextMenu(0, R.string.audio_context_menu_track_info);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Sinhala Radio", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		dialog.dismiss();

		// The second station points at a closed port, so only the progress dialog appears and a
		// toast reports the failure.
		contextMenu(1, R.string.audio_context_menu_track_info);
		// only the wait for the info showed, no track info
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(radio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** The error codes of the loader, and those of them that the screen tells the user of. */
	@Test
	public void trackInfoErrors() {
		List<String> errors = new ArrayList<>();
		LoadTask.Callback callback = new LoadTask.Callback() {
			@Override
			public void onTrackInfoLoaded(ShoutcastInfo info) {
				// Every load in this test fails, so any info that does reach the callback must be
				// the shared ShoutcastInfo.none() instance.
				assertSame(ShoutcastInfo.none(), info);
			}

			@Override
			public void onError(String errorMessage, int error) {
				errors.add(String.valueOf(error));
			}
		};
		// Each loader is started after the response it should see has been set, and the main
		// looper is idled once at the end to deliver all three callbacks.
		new TrackInfoLoader(callback).execute(SILENT_STATION);
		server.serve("/7.html", 500, "text/html", "<html><body>down</body></html>".getBytes());
		new TrackInfoLoader(callback).execute(STATION);
		server.serve("/7.html", 200, "text/html", "<html><body>Welcome</body></html>".getBytes());
		new TrackInfoLoader(callback).execute(STATION);
		shadowOf(Looper.getMainLooper()).idle();
		// An unreachable host gives -1, an HTTP 500 gives -2, and a page without the comma list
		// gives -3.
		assertEquals(List.of("-1", "-2", "-3"), errors);

		AudioItem station = new AudioItem(STATION, "Sinhala Radio", AudioItem.TrackType.STREAM);
		// The screen keeps the message of a -1 or a -3 error in lastTrackInfoError, but a -2 error
		// leaves it null.
		new Shoutcastradio_1602900325_406e579f4a.TrackInfoCallback(radio, station).onError("down", -2);
		assertNull(radio.lastTrackInfoError);
		new Shoutcastradio_1602900325_406e579f4a.TrackInfoCallback(radio, station).onError("unreachable", -1);
		assertEquals("unreachable", radio.lastTrackInfoError);
		new Shoutcastradio_1602900325_406e579f4a.TrackInfoCallback(radio, station).onError("garbled", -3);
		assertEquals("garbled", radio.lastTrackInfoError);
	}
}
