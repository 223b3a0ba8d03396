/*
 * Robolectric tests that build the app's screens one at a time and check them through their views,
 * resources and started intents. The dashboard grid must match two parallel resource arrays and
 * start the class named at the clicked index. The grid's span count must depend on orientation.
 * The preference screen's list must map to PlayMode values. The up button must show only on a
 * screen that ParentChecker reaches. The podcast screen binds the audio services while it is set
 * up, so Services must have registered their binders first.
 */
package com.renratia.newsongssinhala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void theDashboardOpensTheScreenOfTheItemClicked() {
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		// Titles and classes are parallel arrays: the item at index i shows titles[i], and
		// clicking it must start the class named at classes[i].
		String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
		String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
		RecyclerView grid = dashboard.findViewById(R.id.recycler);
		assertEquals(titles.length, grid.getAdapter().getItemCount());
		assertEquals("New Songs Sinhala", dashboard.getSupportActionBar().getTitle());
		for (int i = 0; i < titles.length; i++) {
			// The loop needs every item laid out after setup, because a holder that is not laid
			// out comes back null and the next line would then throw.
			RecyclerView.ViewHolder item = grid.findViewHolderForAdapterPosition(i);
			assertEquals(titles[i], ((TextView) item.itemView.findViewById(R.id.item_title)).getText().toString());
			item.itemView.performClick();
			// getNextStartedActivity removes the intent it returns, so each round sees only the
			// activity that its own click started.
			assertEquals("com.renratia.newsongssinhala." + classes[i],
					shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		}
		// Position classes.length is one past the last entry, so a click there must start nothing,
		// and neither may a click with NO_POSITION.
		dashboard.onItemClick(grid, classes.length, classes.length, null);
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		// a holder that has left the adapter has no position
		dashboard.onItemClick(grid, RecyclerView.NO_POSITION, RecyclerView.NO_ID, null);
		assertNull(shadowOf(dashboard).getNextStartedActivity());
	}

	@Test
	public void theGridHasMoreSpansInLandscape() {
		RecyclerView portrait = Robolectric.buildActivity(Dashboard_000.class).setup().get().findViewById(R.id.recycler);
		assertEquals(4, ((GridLayoutManager) portrait.getLayoutManager()).getSpanCount());
		// The qualifier applies only to activities built after it, so the portrait grid is built
		// first and must have 4 spans against 5 in landscape.
		RuntimeEnvironment.setQualifiers("+land");
		RecyclerView landscape = Robolectric.buildActivity(Dashboard_000.class).setup().get().findViewById(R.id.recycler);
		assertEquals(5, ((GridLayoutManager) landscape.getLayoutManager()).getSpanCount());
	}

	@Test
	public void preferencesChooseThePlayMode() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
				screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertArrayEquals(new String[]{"Streaming", "Downloading first"}, playMode.getEntries());
		// Before any choice the summary shows the default entry, and getDefaultPlayMode reads that
		// default as STREAM.
		assertEquals("Streaming", playMode.getSummary().toString());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		// setValue takes the entry value, not the label: "DOWNLOAD" shows the label "Downloading
		// first", and getDefaultPlayMode then returns DOWNLOAD.
		playMode.setValue("DOWNLOAD");
		assertEquals("Downloading first", playMode.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

		assertEquals("Preferences", screen.getSupportActionBar().getTitle());
		// Home in the options menu must finish the screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void onlyScreensWithAParentShowUp() {
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		assertFalse(new AndromoActivity.ParentChecker().isReachable(dashboard, "material"));
		// The dashboard has no parent, so masking its display options with DISPLAY_HOME_AS_UP must
		// give 0.
		assertEquals(0, dashboard.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		// the podcast screen is named in the dashboard's list, so it goes up to the dashboard
		Services services = new Services();
		// Both services are built here so that their binders are registered before the podcast
		// screen binds them during setup.
		services.get(AudioService.class);
		services.get(AudioCacheService.class);
		Podcast39541 podcast = Robolectric.buildActivity(Podcast39541.class).setup().get();
		assertTrue(new AndromoActivity.ParentChecker().isReachable(podcast, "material"));
		// The mask equals the flag only when the up button is turned on.
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, podcast.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		shadowOf(podcast).clickMenuItem(android.R.id.home);
		assertTrue(podcast.isFinishing());
	}
}
