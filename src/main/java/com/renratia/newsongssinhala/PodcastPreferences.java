package com.renratia.newsongssinhala;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity of preferences for the podcast playlist
 */
public class PodcastPreferences extends AppCompatActivity	
{
	protected Toolbar toolbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The fragment transaction runs on every onCreate. On recreation, the restored fragment in
		// the container is replaced by a new one.
		super.onCreate(savedInstanceState);
		
		//Set layout for the preferences
		this.setContentView(R.layout.podcast_preferences_layout);

		//Display the fragment as the main content.
		this.getSupportFragmentManager().beginTransaction()
			.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		
		// Get the toolbar and set this to act as the action bar
		this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		// If the layout has no toolbar, the action bar the theme supplies is used, if any.
		if (this.toolbar != null)
		{
			this.setSupportActionBar(this.toolbar);
		}
		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			//Enable back
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	/**
	 * Static utility method to return the default play mode stored in the
	 * default shared preferences.
	 * @param context The context in which the method has been called
	 * @return The default play mode as a PlayMode
	 */
	public static PlayMode getDefaultPlayMode(final Context context)
	{
		final PlayMode defaultPlayMode = PlayMode.STREAM;
		
		final SharedPreferences sharedPreferences = 
				PreferenceManager.getDefaultSharedPreferences(context);
		if( sharedPreferences != null)
		{
			// The stored string must be a PlayMode name, or valueOf() throws. The key has to match
			// the ListPreference key used in PodcastPreferencesFragment.
			return PlayMode
				.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		else
			return defaultPlayMode;
	}
	
	/**
	 * Handle back button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	        switch (item.getItemId()) 
	        {
	            case android.R.id.home:
	            {
	        			// There is no early return, so after finish() the item is still passed to
	        			// super.
	        			finish();
	            }
	        }
	        return super.onOptionsItemSelected(item);
	}
	
	@Override 
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		AdManager.onActivityStopped(this);
	}

	@Override 
	public void onResume()
	{
		super.onResume();
	}
}
