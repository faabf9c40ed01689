/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time. Progress is kept as a status both in memory and in a private preferences file, and results
 * go out as local broadcasts. onStartCommand reads a cancel intent on the main thread before it is
 * queued and sets flags that the worker checks. The static current playlist is shared by all three
 * actions: a successful load or expand replaces it, and expand and save read it, so they need a
 * prior load or setCurrentPlaylist. The static readers let other components query the persisted
 * status.
 */
package com.brineno.savvydev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio593593_PlaylistManager extends IntentService
{
	/**
	 * Written in onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; it is only ever set to true.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * Prefix for action and broadcast names; the extras use EXTRA_PREFIX instead, which lacks the
	 * Audio593593 part.
	 */
	public static String getPreferencesPrefix()
	{
		return ("com.brineno.savvydev." + "Audio593593.PlaylistManager.");
	}
	
	
	/**
	 * Private preferences file whose single key, SETTING_STATUS, is written by saveStatus and read
	 * by readStatus.
	 */
	private static final String PREFERENCES_NAME = "com.brineno.savvydev.Audio593593.PlaylistManager";
	
	private static final String EXTRA_PREFIX = "com.brineno.savvydev.PlaylistManager.";
	
	/**
	 * Error broadcast carrying EXTRA_STATUS, plus the filename and playlist id when they are
	 * known.
	 */
	private static final String ACTION_ERROR = getPreferencesPrefix() + "broadcast.ERROR";
	
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	static final String ACTION_PLAYLIST_LOADED = getPreferencesPrefix() + "broadcast.PLAYLIST_LOADED";
	
	static final String ACTION_LOAD = getPreferencesPrefix() + "action.LOAD";
	
	private static final String ACTION_PLAYLIST_NOT_LOADED = getPreferencesPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * When absent, onHandleIntent uses one day; zero or a negative value turns off the staleness
	 * check.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	
	private static final String SETTING_STATUS = "STATUS";
	
	private static final String ACTION_EXPAND = getPreferencesPrefix() + "action.EXPAND";
	
	static final String ACTION_PLAYLIST_SAVED = getPreferencesPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Ignored when the filename is the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	static final String ACTION_SAVE = getPreferencesPrefix() + "action.SAVE";
	
	private static final String ACTION_PLAYLIST_EXPANDED = getPreferencesPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * This and the other resource-id extras are read with a default of 0, so expand needs all four
	 * supplied.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	static final String ACTION_CANCEL = getPreferencesPrefix() + "action.CANCEL";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	/**
	 * Last status set; broadcastError and the not-loaded broadcast copy its name, and onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Replaced by every load and save so that a cancel or onDestroy on the main thread can reach
	 * the active loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Static, so it outlives each service instance in the process; only a successful load or
	 * expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Status goes SAVING, then SAVED or ERROR_SAVING. A null playlist, a null or empty filename,
	 * or an IOException all end in ERROR_SAVING and an error broadcast with the filename and no
	 * id.
	 */
	private void savePlaylist
	(
		Playlist playlist,
		String filename
	)
	{
		boolean wasSaved = false;
		
		if (playlist != null)
		{
			if (   (filename != null)
				&& (!"".equals(filename))
			)
			{
				setStatus(PlaylistStatus.SAVING);
				
				loader = new Playlist.PlaylistLoader(playlist);
				
				if (loader != null)
				{
					try
					{
						loader.save(this, filename);
						
						setStatus(PlaylistStatus.SAVED);
						
						broadcastPlaylistSaved(filename);
						
						wasSaved = true;
					}
					catch (IOException e)
					{
						// wasSaved stays false, so the error branch below reports the failure.
						e.printStackTrace();
					}
				}
			}
		}
		
		if (!wasSaved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null/*playlistId*/);
		}
	}
	
	/**
	 * The name is given to the worker thread; the status stays UNKNOWN until the first action sets
	 * it.
	 */
	public Audio593593_PlaylistManager()
	{
		super("Audio593593_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Runs on the main thread for every start, before the intent is queued, so a cancel takes
	 * effect even while the worker is busy with an earlier intent. The cancel intent still goes to
	 * super, so it is also queued for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.cancelMode
						= Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Called without a start id, so the service stops regardless of queued intents,
				// which leads to onDestroy.
				stopSelf();
			}
		}
		
		return (super.onStartCommand(intent, flags, startId));
	}
	
	/**
	 * Persisting each change lets readStatus in other components see it.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		saveStatus(SETTING_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so a readStatus made right after this returns sees the value;
	 * value must be non-null, and every caller passes a constant.
	 */
	private void saveStatus
	(
		String setting,
		PlaylistStatus value
	)
	{
		SharedPreferences prefs
			= getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(setting, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status, so callers set it first; each extra is added only when it is
	 * non-null.
	 */
	private void broadcastError
	(
		String filename,
		String playlistId
	)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Set in onCreate, which the framework runs before any intent is delivered, so the broadcast
	 * helpers can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A save in progress is left to finish, while a load is told to stop immediately; the expander
	 * is cancelled only if it has started or is running.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (   (loader != null)
				&& (   loader.isReading()
					|| loader.isRunning()
				   )
			)
			{
				loader.cancelMode
					= Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
			}
		}
		
		if (   expander != null
			&& (   expander.isStarted()
				|| expander.isRunning()
			   )
		)
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private volatile Playlist.PlaylistBuilder expander;
	
	
	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf would throw on any stored string that
	 * is not a constant name, but saveStatus only stores names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs
			= contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (   (prefs != null)
			&& (prefs.contains(SETTING_STATUS))
		)
		{
			status = PlaylistStatus.valueOf(prefs.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return (status);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean isExpanding
			= (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
		
		return (isExpanding);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving below, because an expand may end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		boolean isLoading
			=    status == PlaylistStatus.LOADING
			||   status == PlaylistStatus.EXPANDING;
		
		return (isLoading);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		boolean isSaving
			=    status == PlaylistStatus.SAVING
			||   status == PlaylistStatus.EXPANDING;
		
		return (isSaving);
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so a saved playlist loads whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio593593_PlaylistManager.class);
		
		intent.putExtra
			(
				EXTRA_FILENAME,
				filename
			);
		intent.putExtra
			(
				EXTRA_MAX_AGE_MILLISECS,
				0L
			);
		
		return (intent);
	}
	
	/**
	 * Each action is tested separately, but at most one matches because the action strings differ.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			final boolean
			gotLoadAction
				= ACTION_LOAD.equals(action);
			
			if (gotLoadAction)
			{
				// Set before the filename is checked, so an empty filename passes through LOADING
				// before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename
					= intent.getStringExtra
						  (
							  EXTRA_FILENAME
						  );

				// The default is 86,400,000 ms.
				final long maxAgeMilliSecs
					= intent.getLongExtra
						  (
							  EXTRA_MAX_AGE_MILLISECS,
							  24 * 60 * 60 * 1000   // 1 day
						  );
				
				if (   (filename != null)
					&& (!"".equals(filename))
				)
				{
					// loadPlaylist itself sets FRESH, STALE, NOT_FOUND or ERROR_LOADING.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// This local shadows the field. It also counts a cancelled loader or expander,
					// and an expander can remain from an earlier expand in this instance.
					boolean cancelled
						=    this.cancelled
						  || (   loader != null
							  && loader.isCancelled()
						     )
						  || (   expander != null
							  && expander.isCancelled()
						     );
					
					if (!cancelled)
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// EXTRA_STATUS holds the reason, such as STALE, NOT_FOUND or
							// ERROR_LOADING; a load that failed without throwing leaves LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null/*playlistId*/);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null/*playlistId*/);
				}
			}
			
			final boolean
			gotExpandAction
				= ACTION_EXPAND.equals(action);
			
			if (gotExpandAction)
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				
				
				// Without a current playlist there is nothing to expand, so ERROR_EXPANDING is
				// broadcast with neither filename nor id.
				Playlist oldPlaylist
					= getCurrentPlaylist();
				
				if (oldPlaylist != null)
				{
					String playlistId = oldPlaylist.id;
					
					final int filesResId
						= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					final int titlesResId
						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					
					final int descriptionsResId
						= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					final int trackTypesResId
						= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename
						= intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename also yields true, in which case savePlaylist then reports
					// ERROR_SAVING.
					final boolean
					saveAfterExpanding
						=    !"".equals(filename)
						  && intent.getBooleanExtra
								(
									EXTRA_SAVE_AFTER_EXPANDING,
									false
								);
					
					
					Playlist newPlaylist;
					
					// A cancel received before this point returns early, after broadcasting
					// CANCELLED_EXPANDING.
					if (!cancelled)
					{
						if (oldPlaylist != null)
						{
							Resources res
								= getResources();

							if (res != null)
							{
								// Kept in a field so a main-thread cancel can reach it while
								// tracks are added and built.
								expander
									= new Playlist.PlaylistBuilder
										  (
											playlistId,
											oldPlaylist.name
										  );

								if (expander != null)
								{
									String[] files
										= res.getStringArray(filesResId);
									String[] titles
										= res.getStringArray(titlesResId);
									String[] descriptions
										= res.getStringArray(descriptionsResId);
									String[] trackTypes
										= res.getStringArray(trackTypesResId);

									// The id and name go to the constructor and the remaining
									// metadata is copied, so the expanded playlist keeps the old
									// one's identity.
									expander.author = oldPlaylist.author;
									expander.artwork = oldPlaylist.artwork;
									expander.category = oldPlaylist.category;
									expander.language = oldPlaylist.language;

									newPlaylist = expander.addTracks
										(
											files,
											titles,
											descriptions,
											trackTypes
										)
										.build();
								}
								else
								{
									newPlaylist = null;
								}
							}
							else
							{
								newPlaylist = null;
							}
						}
						else
						{
							newPlaylist = null;
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null/*filename*/, playlistId);
						
						return;
					}
					
					// Checked again after building, because a cancel may arrive during addTracks
					// or build.
					final boolean expandingCancelled
						=    expander != null
						  && expander.isCancelled();
					
					if (expandingCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null/*filename*/, playlistId);
						
					}
					else
					{
						if (newPlaylist != null)
						{
							// AudioService is told first, then currentPlaylist is replaced and the
							// expanded broadcast is sent.
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(newPlaylist);
							
							if (newPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = newPlaylist;
								
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// The save comes after the expanded broadcast, so the status moves
							// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(newPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null/*filename*/, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null/*filename*/, null/*playlistId*/);
				}
			}
			
			final boolean
			gotSaveAction
				= ACTION_SAVE.equals(action);
			
			if (gotSaveAction)
			{
				setStatus(PlaylistStatus.SAVING);
				
				String filename
					= intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever playlist is current; if there is none, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			
			final boolean
			gotCancelAction
				= ACTION_CANCEL.equals(action);
			
			if (gotCancelAction)
			{
			}
		}
	}
	
	/**
	 * Returns null unless the load completes without being cancelled or failing and the result is
	 * not stale.
	 */
	private Playlist loadPlaylist
	(
		String filename,
		long maxAgeMilliSecs
	)
	{
		Playlist playlist = null;
		
		loader
			= new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before the read, so time spent reading the file does not count toward the
				// age.
				final long loadTime
					= System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed load leaves the status as LOADING and returns null.
				if (   !loader.isCancelled()
					&& !loader.hasFailed()
				)
				{
					// Example: saved 2 days before loadTime, with a 1-day limit, gives age 172,800,000 >
					// 86,400,000, so it is stale. A timestamp after t gives a negative age, which
					// is also stale.
					final long age
						= loadTime - loader.timestamp;
					
					// Only a positive maximum age makes a saved playlist stale
					boolean stale
						= (   maxAgeMilliSecs > 0
						   && (   age < 0
							   || age > maxAgeMilliSecs
						      )
						  );
					
					if (!stale)
					{
						// Only a fresh playlist is built, marked FRESH, and passed to
						// AudioService.
						playlist
							= loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before IOException because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}
	
}
