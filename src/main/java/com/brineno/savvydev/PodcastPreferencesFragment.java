/*
 * Shows the preferences inflated from the podcast_preferences XML and keeps each list preference's
 * summary equal to its selected entry. The summary is set once on resume. A shared-preferences
 * listener, registered in onResume and removed in onPause, then updates it, so changes are tracked
 * only while the fragment is active.
 */
package com.brineno.savvydev;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

    //***************************************************************
    //  Overrides
    //***************************************************************

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
	    // Inflation needs the preference manager's context, so a missing manager fails at once
	    // with a RuntimeException.
	    if (getPreferenceManager() == null)
	    {
		    throw(new RuntimeException("This should be called after super.onCreate."));
	    }

	    // Inflate the preference screen and attach it to the preference manager
	    PreferenceScreen preferenceScreen = getPreferenceManager().inflateFromResource(
			    getPreferenceManager().getContext(), R.xml.podcast_preferences, getPreferenceScreen());
	    // Only a different screen replaces the old one; the list is bound once the view exists.
	    setPreferenceScreen(preferenceScreen);

	    // Same key that PodcastPreferences.getDefaultPlayMode reads.
	    playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
	    Preference preference = findPreference(key);
	    if (preference instanceof ListPreference)
	    {
		    // findPreference returns null for keys not on this screen, and instanceof is false for
		    // null, so those changes are skipped.
		    preference.setSummary(((ListPreference) preference).getEntry());
	    }
    }

	@Override
	public void onResume()
	{
		super.onResume();

		// The listener fires only on later changes, so the current selection is shown here first.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
}
