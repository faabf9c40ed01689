package com.brineno.savvydev;

import android.content.SharedPreferences;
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
    public final void a()
    {
	    if (this.a_4 == null)
	    {
		    throw(new RuntimeException("This should be called after super.onCreate."));
	    }

	    // Inflate the preference screen and attach it to the preference manager
	    PreferenceScreen preferenceScreen = this.a_4.a(d_3, b());
	    PreferenceManager preferenceManager = this.a_4;
	    boolean screenChanged = false;
	    // Only a different screen replaces the old one. The same screen leaves screenChanged
	    // false.
	    if (preferenceScreen != preferenceManager.c)
	    {
		    if (preferenceManager.c != null)
		    {
			    preferenceManager.c.l();
		    }

		    preferenceManager.c = preferenceScreen;
		    screenChanged = true;
	    }

	    if (screenChanged && preferenceScreen != null)
	    {
		    b = true;
		    if (c)
		    {
			    if (!e.hasMessages(1))
			    {
				    e.obtainMessage(1).sendToTarget();
			    }
		    }
	    }

	    // Cast without a check, and onResume dereferences the result. The inflated screen must
	    // therefore hold a ListPreference under this key.
	    playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
	    // Only list preferences are handled. Other keys, or keys not on this screen, are ignored.
	    Preference preference = a(key);
	    if (preference instanceof ListPreference)
	    {
		    ListPreference listPref = (ListPreference) preference;
		    preference.a(listPref.f());
	    }
    }

	@Override
	public void onResume()
	{
		super.onResume();

		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			// Registered here and removed in onPause, so changes reach this fragment only while it
			// is resumed.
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
