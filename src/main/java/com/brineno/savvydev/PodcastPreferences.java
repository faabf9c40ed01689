/*
 * Hosts the podcast settings screen: a preference fragment fills the content area, and the toolbar
 * serves as the action bar, with an up arrow that closes the activity. getDefaultPlayMode lets
 * other code read the saved play mode from the default shared preferences, the same store the
 * fragment edits under the DEFAULT_PLAY_MODE key.
 */
package com.brineno.savvydev;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	protected Toolbar toolbar;

    //***************************************************************
    //  Static Public Methods
    //***************************************************************

	public static PlayMode getDefaultPlayMode(final Context context)
	{
		// STREAM is returned when the key is absent; a stored string matching no PlayMode constant
		// makes valueOf throw IllegalArgumentException.
		PlayMode playMode = PlayMode.STREAM;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
		{
			playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}

		return playMode;
	}

    //***************************************************************
    //  Overrides
    //***************************************************************

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

	    setContentView(R.layout.podcast_preferences_layout);

	    // replace rather than add, so when the activity is recreated a second fragment is not
	    // stacked in the container.
	    getSupportFragmentManager().beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();

	    toolbar = findViewById(R.id.toolbar);
	    if (toolbar != null)
	    {
		    setSupportActionBar(toolbar);
	    }

	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null)
	    {
		    actionBar.show();
		    actionBar.setDisplayShowCustomEnabled(false);
		    actionBar.invalidateOptionsMenu();
		    actionBar.setDisplayHomeAsUpEnabled(true);
		    actionBar.setDisplayShowTitleEnabled(true);
		    actionBar.setTitle(R.string.options_menu_preferences);
	    }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();

	    // Let AdManager know this view is stopping.
	    AdManager.stop(this);
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// The up arrow finishes the activity instead of navigating to a parent; the item is still
		// passed on to super.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
