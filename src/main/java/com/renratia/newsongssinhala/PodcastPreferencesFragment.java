/*
 * Builds the podcast preference screen from two XML resources and keeps each list preference's
 * summary showing the label of its chosen entry. onResume sets the play-mode summary once and
 * starts listening to the default shared preferences, and onPause stops listening, so summary
 * updates happen only while the fragment is resumed.
 */
package com.renratia.newsongssinhala;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * {@link PreferenceFragmentCompat} for the podcast playlist
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		this.addPreferencesFromResource(R.xml.podcast_prefs);
		this.addPreferencesFromResource(R.xml.one_signal_preferences);
		
		// The key "DEFAULT_PLAY_MODE" is the one PodcastPreferences.getDefaultPlayMode reads, so
		// the value chosen here becomes the default play mode.
		this.playModePreference =
	            (ListPreference) this.findPreference("DEFAULT_PLAY_MODE");
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		// The changed key is looked up on this screen; only a ListPreference gets its summary
		// replaced with the chosen entry's label, and any other type keeps its summary.
		Preference connectionPref = findPreference(key);
		// Set summary to be the user-description for the selected value
		if (connectionPref instanceof ListPreference) 
		{
			ListPreference listPreference = (ListPreference) connectionPref;
			connectionPref.setSummary(listPreference.getEntry());
		}
    }
	@Override
	public void onResume()
	{
		super.onResume();
		// Sets initial summary to display to the user
	    this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
		
	    //Register shared preferences change listener
		final SharedPreferences sharedPrefs =
			PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		// Registration here is paired with the unregister in onPause, so the listener is added and
		// removed once per resume cycle.
		if( sharedPrefs != null)
		{
		    sharedPrefs.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
	    //Unregister shared preferences change listener
		final SharedPreferences sharedPrefs =
			PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		if( sharedPrefs != null)
		{
		    sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
}
