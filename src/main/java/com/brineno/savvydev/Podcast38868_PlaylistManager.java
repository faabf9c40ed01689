/*
 * Runs playlist load, expand and save jobs that arrive as intents, one at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. Every step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so other
 * components can poll it through readStatus and the is... helpers without binding to the service.
 * The playlist most recently loaded or expanded sits in a static field that callers reach through
 * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE act on whatever that field holds, so
 * it must be filled first by a LOAD or by setCurrentPlaylist; otherwise EXPAND reports
 * ERROR_EXPANDING and SAVE reports ERROR_SAVING. CANCEL is handled in onStartCommand on the main
 * thread, so it can reach a job that is already running.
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

public class Podcast38868_PlaylistManager extends IntentService
{
	/**
	 * Shared across all instances and threads; written by successful LOAD and EXPAND jobs and by
	 * setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Kept in a field rather than a local so onStartCommand and onDestroy, running on the main
	 * thread, can switch a running load or save to immediate cancellation; volatile makes the
	 * worker thread's assignment visible to them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Builder for the latest EXPAND job, reachable from the main thread for cancellation in the
	 * same way.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Mirror of the last status written to preferences; broadcastError and the not-loaded
	 * broadcast read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL intent and never reset within this service instance; the LOAD and
	 * EXPAND handlers check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate; every broadcast method relies on it being non-null.
	 */
	private LocalBroadcastManager broadcastManager;

    //***************************************************************
    //  Static Public Methods
    //***************************************************************

	public static String getKeyPrefix()
	{
		return "com.brineno.savvydev.Podcast38868.PlaylistManager.";
	}

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no limit because its
	 * stale test requires a positive maximum; without this extra, onHandleIntent would fall back
	 * to 24 hours.
	 */
	static Intent createLoadIntent(final Context context, final String fileName)
	{
		final Intent intent = new Intent("com.brineno.savvydev.Podcast38868.PlaylistManager.action.LOAD", null, context, Podcast38868_PlaylistManager.class);
		intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME", fileName);

		// Disable the max age check
		intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns UNKNOWN when no STATUS key is stored; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
		        context.getSharedPreferences("com.brineno.savvydev.Podcast38868.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * These helpers re-read preferences on each call, so they reflect the latest committed status,
	 * even when called from another component.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    //***************************************************************
    //  Private Methods
    //***************************************************************

	private Playlist loadPlaylist(final String fileName, final long maxPlaylistAgeMilliseconds)
	{
		// Returns a playlist only when the load ends without cancellation or failure and passes
		// the age test. Every other path returns null. The status is then STALE, NOT_FOUND or
		// ERROR_LOADING, or it stays unchanged when the loader reports cancelled or failed without
		// throwing.
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
                // Age is measured from this instant, taken before the load runs, against the
                // loader's timestamp.
                final long beforeLoadMilliseconds = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
                    final long playlistAgeMillisecs = beforeLoadMilliseconds - playlistLoader.timestamp;
					// With the default maximum of 86,400,000 ms, a timestamp 90,000,000 ms before
					// the load gives an age over the limit, so STALE. A timestamp later than the
					// load start gives a negative age, which is also STALE. A maximum of 0 or less
					// skips both tests.
					if (maxPlaylistAgeMilliseconds > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxPlaylistAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
                        // Only a fresh playlist is built and handed to AudioService; a stale one
                        // yields null, and the caller then broadcasts PLAYLIST_NOT_LOADED with
                        // STALE.
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
				}
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first for NOT_FOUND to be reported apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		// Starts as failure and is cleared only after save returns normally, so null or empty
		// arguments and an IOException all end in ERROR_SAVING with an error broadcast.
		boolean error = true;
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field means a CANCEL arriving now sets the cancel mode on this save's
			// loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, fileName);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					// Sent after SAVED is committed, so a receiver that calls readStatus sees the
					// final value.
					broadcastPlaylistSaved(fileName);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (error)
		{
			// Status must be set before broadcastError, which copies the current status into the
			// STATUS extra.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Updates the in-memory copy and the persisted copy together; every status change after
	 * construction goes through here.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(final String key, final PlaylistStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences("com.brineno.savvydev.Podcast38868.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the value is stored before the caller sends its
				// next broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.brineno.savvydev.Podcast38868.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String fileName, final String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.brineno.savvydev.Podcast38868.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the error status first; the file name and the
		// playlist id are added only when non-null.
		broadcastIntent.putExtra("com.brineno.savvydev.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.brineno.savvydev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

    //***************************************************************
    //  Constructors
    //***************************************************************

	public Podcast38868_PlaylistManager()
	{
		// Names the worker thread; the status stays UNKNOWN until the first job sets it.
		super("Podcast38868_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

    //***************************************************************
    //  Overrides
    //***************************************************************

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The local manager delivers broadcasts only within this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while onHandleIntent is still busy with an earlier job.
			if ("com.brineno.savvydev.Podcast38868.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Asks the service to stop; onDestroy then applies its own cancellation to any
				// work still running or pending.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued; the last branch of onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Jobs arrive here on the single worker thread one after another, so LOAD, EXPAND and SAVE
		// never overlap within one instance.
		if (intent != null)
		{
			final String action = intent.getAction();

			//***************************************************************
			//  Load Action
			//***************************************************************

			if ("com.brineno.savvydev.Podcast38868.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored before any checks so pollers see that work is in progress; the
				// empty-name branch overwrites it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String fileName =
				        intent.getStringExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME");

				// 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when the extra is absent.
				final long maxPlaylistAgeMilliseconds =
				        intent.getLongExtra("com.brineno.savvydev.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // Default to 24 hours

				Playlist newPlaylist = null;
				if (fileName != null && !"".equals(fileName))
				{
					newPlaylist = loadPlaylist(fileName, maxPlaylistAgeMilliseconds);
				}
				else
				{
					// Filename is null or empty string
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);

					return;
				}

				// Any of three cancel signals overrides the load result: the service flag, the
				// loader's own state, or a builder left over from an earlier EXPAND, because that
				// field is not cleared between jobs.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled()))
				{
					if (newPlaylist != null)
					{
						if (newPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.brineno.savvydev.Podcast38868.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on this success path, so a
							// stale or failed load keeps the previous one.
							loadedPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.brineno.savvydev.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Was/is the playlist too old or does it not exist?
						final Intent broadcastIntent = new Intent();
						// Sent for STALE, NOT_FOUND, ERROR_LOADING or an unchanged LOADING status;
						// receivers tell these apart by the STATUS extra.
						broadcastIntent.setAction("com.brineno.savvydev.Podcast38868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.brineno.savvydev.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME", fileName);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			}

			//***************************************************************
			//  Expand Action
			//***************************************************************

			else if ("com.brineno.savvydev.Podcast38868.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field once into a local, so the whole job works on one playlist
				// even if setCurrentPlaylist changes the field meanwhile.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					Playlist expandedPlaylist = null;

					// Captured before expansion so the cancel and error broadcasts carry the id of
					// the playlist that was loaded.
					final String localPlaylistId = playlist.id;

					// Ids of four string-array resources passed to addTracks; an absent extra
					// yields 0, and getStringArray(0) throws Resources.NotFoundException.
					final int filesId = intent.getIntExtra("com.brineno.savvydev.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.brineno.savvydev.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.brineno.savvydev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.brineno.savvydev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String finalPlaylistFilename = intent.getStringExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME");
					// An empty target file name forces saving off; otherwise the
					// SAVE_AFTER_EXPANDING extra decides, defaulting to false.
					final boolean saveAfterExpanding = ("".equals(finalPlaylistFilename)) ?
					        false : intent.getBooleanExtra("com.brineno.savvydev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);

						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The id, title, author, link, description and image URL are carried
							// from the loaded playlist onto the builder.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								final String[] fileNames =
								        resources.getStringArray(filesId);

								final String[] titles =
								        resources.getStringArray(titlesId);

								final String[] descriptions =
								        resources.getStringArray(descriptionsId);

								final String[] trackTypes =
								        resources.getStringArray(trackTypesId);

								playlistExpander.author =
								        playlist.author;

								playlistExpander.link =
								        playlist.link;

								playlistExpander.description =
								        playlist.description;

								playlistExpander.imageUrl =
								        playlist.imageUrl;

								expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build returns: if the builder was cancelled through
					// onStartCommand or onDestroy during the build, the job reports
					// CANCELLED_EXPANDING and the result is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylistId);

						return;
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.brineno.savvydev.Podcast38868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.brineno.savvydev.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							// Saves the expanded playlist; the save's SAVED or ERROR_SAVING status
							// then overwrites EXPANDED.
							savePlaylist(expandedPlaylist, finalPlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, localPlaylistId);

						return;
					}
				}
				else
				{
					// Reached when no playlist is loaded, so neither a file name nor an id is
					// available for the broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			//***************************************************************
			//  Save Action
			//***************************************************************

			else if ("com.brineno.savvydev.Podcast38868.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again, and reports ERROR_SAVING if nothing is loaded or
				// the file name is null or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME"));
			}

			//***************************************************************
			//  Cancel Action
			//***************************************************************
			else
			{
				// Cancellation itself is handled in onStartCommand
				final boolean cancelRequested =
				        "com.brineno.savvydev.Podcast38868.PlaylistManager.action.CANCEL".equals(action);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; the loader is switched to immediate cancellation
		// only when the status is not SAVING.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			{
				playlistLoader.cancelMode =
				        Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

}
