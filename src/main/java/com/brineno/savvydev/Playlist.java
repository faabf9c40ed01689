/*
 * Holds a fixed list of AudioItem tracks and walks it. next and previous move currentIndex along a
 * play order that is either list order or a shuffled permutation of positions made on demand, and
 * both honour the repeat mode. PlaylistBuilder makes a Playlist from resource arrays and expands
 * podcast feeds over HTTP. PlaylistLoader stores a playlist as JSON in the app's files folder and
 * reads it back into a builder. Both helpers keep volatile flags, so another thread can cancel
 * them or poll their progress while a worker thread runs them.
 */
package com.brineno.savvydev;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with the current track, the shuffle and repeat modes that pick
 * the next one, and the player state the screens copy in from AudioService. Item indexes are list
 * positions and never change; shuffling changes only the order that next and previous follow.
 */
public class Playlist
{
	/**
	 * Under SHUFFLE, next and previous follow shuffleOrder; under SEQUENTIAL they follow positions
	 * 0, 1, 2 and so on.
	 */
	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * Only ALL_TRACKS wraps past either end. ONE_TRACK matters only to next(AUTOMATIC), which then
	 * replays the current track.
	 */
	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * How the playlist was made: built by the app from its resources, or put together by hand.
	 */
	public enum PlaylistSource
	{
		AUTOMATIC,
		MANUAL
	}

	/**
	 * Who asks for the next track: the user (MANUAL) or the player when a track ends (AUTOMATIC).
	 */
	public enum AdvanceSource
	{
		MANUAL,
		AUTOMATIC
	}

	/** For example "Audio593593/playlist_0": the screen that owns it, a slash, then its name. */
	public final String id;
	public String name;
	public String title;
	public String author;
	public String description;
	public String link;
	public String imageUrl;
	public String artwork;
	public String category;
	public String language;
	/**
	 * The asset folder of the ASSET tracks: the playlist id, so "Audio593593/playlist_0/a.mp3"
	 * is the asset of track "a.mp3".
	 */
	public final String audioFolder;
	/** Class name of the screen that shows this playlist, or null when not known. */
	public String ownerClassName;
	/** The owning screen's name: the part of the id before the slash. */
	public final String ownerName;
	public PlaylistSource source;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	/**
	 * Starts as Stopped; nothing in Playlist itself changes it.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Filled once in the constructor and never changed in this class, so an index names the same
	 * track for the life of the playlist.
	 */
	private final List<AudioItem> items;
	private int currentIndex;
	/** Item indexes in shuffled play order, or null before the first shuffle. */
	private List<Integer> shuffleOrder;

	private Playlist(PlaylistBuilder builder)
	{
		id = builder.playlistId;
		name = builder.name;
		title = builder.title;
		author = builder.author;
		description = builder.description;
		link = builder.link;
		imageUrl = builder.imageUrl;
		artwork = builder.artwork;
		category = builder.category;
		language = builder.language;
		// Same string as id, so the asset folder follows from the id alone.
		audioFolder = id;
		ownerClassName = builder.activityClassName;
		// Id "Audio593593/playlist_0" gives "Audio593593"; an id without a slash is used whole,
		// and a null id gives null.
		ownerName = (id != null && id.indexOf('/') >= 0) ? id.substring(0, id.indexOf('/')) : id;
		source = builder.source;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		// items must be copied before currentIndex is checked, because isValidIndex measures
		// items; a builder index of 5 with three tracks becomes -1.
		items = new ArrayList<AudioItem>(builder.items);
		currentIndex = isValidIndex(builder.currentIndex) ? builder.currentIndex : -1;
	}

	/**
	 * True when a track of the arrays is a PODCAST_FEED, so the playlist must be expanded from
	 * the feed by the playlist manager.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
	{
		Resources res = context.getResources();
		String[] trackTypes = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(filesResId);

		// Stops at the shorter of the two arrays, so a type with no file entry is never read.
		for (int i = 0; (i < trackTypes.length) && (i < files.length); i++)
		{
			if (AudioItem.Type.fromName(trackTypes[i]).isPodcastFeed())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Called before isSame. A comparison reads only the two playlists, so there is nothing to set
	 * up.
	 */
	public static void ensureInitialized()
	{
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < items.size());
	}

	/**
	 * Returns null for an index out of range.
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The uri of the track at index, or null for an index out of range.
	 */
	public String getUri(int index)
	{
		AudioItem item = getItem(index);

		return (item != null) ? item.uri : null;
	}

	/**
	 * -1 when no track is current.
	 */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * An index out of range leaves no track current (-1).
	 */
	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && (index == currentIndex);
	}

	/**
	 * The current track, or null when none is current.
	 */
	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * Index of the first track that isSameAs item, or -1.
	 */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameAs(item))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Index of the first track with this uri, or -1.
	 */
	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if ((uri != null) && uri.equals(items.get(i).uri))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * The same list: both have this id. The tracks and current index may differ, e.g. after a
	 * reload.
	 */
	public boolean hasSameId(Playlist other)
	{
		// A playlist with no id is never the same as another one, not even another with no id.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/**
	 * The same playlist in every way that matters to the player: this object, or one with the
	 * same id, the same tracks in the same positions and the same current index.
	 */
	public boolean isSame(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if (!(other instanceof Playlist))
		{
			return false;
		}

		Playlist playlist = (Playlist) other;
		// The cheap checks come first; the track-by-track comparison runs only when id, size and
		// current index already agree.
		if (   !hasSameId(playlist)
			|| (playlist.items.size() != items.size())
			|| (playlist.currentIndex != currentIndex)
		)
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!AudioItem.areSame(items.get(i), playlist.items.get(i)))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Both would play their tracks in the same order (see playOrder).
	 */
	public boolean hasSameOrder(Playlist other)
	{
		// Compares currentOrder, not playOrder, so the check never creates a shuffle as a side
		// effect.
		return (other != null)
			&& ((other == this) || currentOrder().equals(other.currentOrder()));
	}

	/**
	 * Makes a new random play order. The current track, if any, comes first in it, so it stays
	 * current and every other track plays once after it.
	 */
	public void shuffle()
	{
		List<Integer> order = sequentialOrder();
		// Collections.shuffle permutes a fresh list of positions; for three tracks, [0, 1, 2]
		// might become [2, 0, 1].
		Collections.shuffle(order);

		if (isValidIndex(currentIndex))
		{
			// Integer.valueOf makes remove take a value rather than a position: with current track
			// 1 and order [2, 0, 1], the result is [1, 2, 0].
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}

		shuffleOrder = order;
	}

	/**
	 * Moves to the next track in play order and returns its index. When a track ends (AUTOMATIC)
	 * under ONE_TRACK the current track plays again. After the last track, ALL_TRACKS starts over;
	 * otherwise there is no next track: -1 is returned and the current index stays. With no
	 * current track, the first in play order is next.
	 */
	public int next(AdvanceSource source)
	{
		if (items.isEmpty())
		{
			return -1;
		}
		// Only a track that ends on its own repeats under ONE_TRACK; a user's next still moves on.
		if (   (source == AdvanceSource.AUTOMATIC)
			&& (repeatMode == RepeatMode.ONE_TRACK)
			&& isValidIndex(currentIndex)
		)
		{
			return currentIndex;
		}

		List<Integer> order = playOrder();
		// -1 when no track is current, which selects the first track in play order below.
		int position = order.indexOf(currentIndex);
		int next;
		// With order [2, 0, 1]: current 0 sits at position 1, so 1 is next; current 1 is last, so
		// ALL_TRACKS gives 2 and any other mode gives -1.
		if (position == -1)
		{
			next = order.get(0);
		}
		else if (position + 1 < order.size())
		{
			next = order.get(position + 1);
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			next = order.get(0);
		}
		else
		{
			return -1;
		}

		currentIndex = next;

		return next;
	}

	/**
	 * Moves to the track before the current one in play order and returns its index. Before the
	 * first track, ALL_TRACKS goes round to the last; otherwise -1 is returned and the current
	 * index stays. With no current track, the first in play order is taken.
	 */
	public int previous()
	{
		if (items.isEmpty())
		{
			return -1;
		}

		List<Integer> order = playOrder();
		// With order [2, 0, 1]: current 0 gives 2; current 2 is first, so ALL_TRACKS gives 1 and
		// any other mode gives -1.
		int position = order.indexOf(currentIndex);
		int previous;
		if (position == -1)
		{
			previous = order.get(0);
		}
		else if (position > 0)
		{
			previous = order.get(position - 1);
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			previous = order.get(order.size() - 1);
		}
		else
		{
			return -1;
		}

		currentIndex = previous;

		return previous;
	}

	/**
	 * The order next and previous follow: the shuffled order under SHUFFLE (made on first use, or
	 * again when the track count changed), list order otherwise.
	 */
	private List<Integer> playOrder()
	{
		// next and previous both pass through here, so the first step under SHUFFLE fixes the
		// order used by the steps after it, unless shuffle is called again.
		if (   (shuffleMode == ShuffleMode.SHUFFLE)
			&& ((shuffleOrder == null) || (shuffleOrder.size() != items.size()))
		)
		{
			shuffle();
		}

		return currentOrder();
	}

	/**
	 * Like playOrder, but never shuffles: a SHUFFLE list not yet shuffled is still in list order.
	 */
	private List<Integer> currentOrder()
	{
		if (   (shuffleMode == ShuffleMode.SHUFFLE)
			&& (shuffleOrder != null)
			&& (shuffleOrder.size() == items.size())
		)
		{
			return shuffleOrder;
		}

		return sequentialOrder();
	}

	private List<Integer> sequentialOrder()
	{
		// A new list on each call, so shuffle can permute it without touching any stored order;
		// for three tracks it is [0, 1, 2].
		List<Integer> order = new ArrayList<Integer>(items.size());
		for (int i = 0; i < items.size(); i++)
		{
			order.add(i);
		}

		return order;
	}

	/**
	 * Builds a Playlist from the track resource arrays. A track of type PODCAST_FEED is replaced
	 * by the episodes of that RSS feed, fetched over HTTP on the calling thread, so the playlist
	 * managers run it on their worker thread. cancel() may be called from any thread.
	 */
	public static class PlaylistBuilder
	{
		public String playlistId;
		public String name;
		public String title;
		public String author;
		public String description;
		public String link;
		public String imageUrl;
		public String artwork;
		public String category;
		public String language;
		/** Becomes the playlist's ownerClassName. */
		public String activityClassName;
		/**
		 * A builder that sets nothing else makes an automatic, sequential, non-repeating playlist.
		 */
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Only PlaylistLoader sets this; a playlist built from resources starts with no current
		 * track.
		 */
		private int currentIndex = -1;

		/**
		 * volatile, so that cancel and the state queries running on another thread see what the
		 * worker thread wrote, without locking.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;
		/** The feed being fetched, so that cancel can break off a blocked read. */
		private volatile HttpURLConnection connection;

		/**
		 * The name is the screen's title, or the app's label for a context that is no activity.
		 */
		public PlaylistBuilder(Context context)
		{
			// No id: a playlist built this way has a null id and a null ownerName, so hasSameId
			// never matches it.
			this(null, labelOf(context));
		}

		public PlaylistBuilder(String playlistId, String name)
		{
			this.playlistId = playlistId;
			this.name = name;
		}

		private static String labelOf(Context context)
		{
			CharSequence label = (context instanceof Activity)
				? ((Activity) context).getTitle()
				: context.getApplicationInfo().loadLabel(context.getPackageManager());

			return (label != null) ? label.toString() : null;
		}

		/**
		 * addTracks with the four string arrays read from these resources.
		 */
		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
		{
			Resources res = context.getResources();

			return addTracks
				(
					res.getStringArray(filesResId),
					res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId),
					res.getStringArray(trackTypesResId)
				);
		}

		/**
		 * Adds one track per entry of the parallel arrays; each track type is an AudioItem.Type
		 * name. A feed that cannot be fetched or read makes the build fail (build returns null),
		 * and no later track is added. A cancel stops at once.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// Set before the first track, so isStarted and isRunning turn true even when the
			// arrays are empty.
			started = true;
			running = true;
			try
			{
				// titles, descriptions and trackTypes must be at least as long as files, because
				// each is indexed by the same i.
				for (int i = 0; (i < files.length) && !cancelled && !failed; i++)
				{
					AudioItem.Type type = AudioItem.Type.fromName(trackTypes[i]);
					if (type.isPodcastFeed())
					{
						try
						{
							items.addAll(readFeed(files[i]));
						}
						catch (IOException | XmlPullParserException e)
						{
							// A cancel breaks the connection, which also ends here.
							if (!cancelled)
							{
								e.printStackTrace();
								failed = true;
							}
						}
					}
					else
					{
						items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
					}
				}
			}
			finally
			{
				// Cleared in finally, so an exception from a track still leaves isRunning false.
				running = false;
			}

			return this;
		}

		/**
		 * Returns null if a feed failed or the builder was cancelled.
		 */
		public Playlist build()
		{
			// A builder that was cancelled or had a feed fail keeps returning null; nothing resets
			// those flags.
			if (cancelled || failed)
			{
				return null;
			}

			return new Playlist(this);
		}

		/**
		 * Stops addTracks: the feed read in progress is broken off and no further track is added.
		 */
		public void cancel()
		{
			// The flag is set before the connection is read, so a readFeed that publishes its
			// connection after this point sees the flag instead.
			cancelled = true;

			HttpURLConnection current = connection;
			if (current != null)
			{
				current.disconnect();
			}
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		/** addTracks has not begun. */
		public boolean isPending()
		{
			return !started;
		}

		/** addTracks has begun (it may have finished). */
		public boolean isStarted()
		{
			return started;
		}

		/** addTracks is adding tracks now. */
		public boolean isRunning()
		{
			return running;
		}

		private List<AudioItem> readFeed(String address) throws IOException, XmlPullParserException
		{
			HttpURLConnection feedConnection = (HttpURLConnection) new URL(address).openConnection();
			// Published before the cancelled check below: a cancel either sees this connection and
			// disconnects it, or comes before the check and is caught there.
			connection = feedConnection;
			try
			{
				if (cancelled)
				{
					// Returns an empty list rather than an error, because the cancelled flag
					// already makes build return null.
					return new ArrayList<AudioItem>();
				}

				InputStream in = feedConnection.getInputStream();
				try
				{
					return parseFeed(in);
				}
				finally
				{
					in.close();
				}
			}
			finally
			{
				// Cleared before disconnecting, so a later cancel does not act on a connection
				// that is already closed.
				connection = null;
				feedConnection.disconnect();
			}
		}

		/**
		 * One REMOTE_FILE item per RSS item that has an enclosure: its title, description,
		 * enclosure url, pubDate and itunes:duration.
		 */
		private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException
		{
			List<AudioItem> episodes = new ArrayList<AudioItem>();

			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, prefixed names arrive whole, which is why the duration tag is
			// matched as "itunes:duration".
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);

			boolean inItem = false;
			String title = null;
			String description = null;
			String url = null;
			String pubDate = null;
			String duration = null;

			// A cancel ends the walk early and returns only the episodes finished so far.
			for (int event = parser.getEventType();
				 (event != XmlPullParser.END_DOCUMENT) && !cancelled;
				 event = parser.next())
			{
				if (event == XmlPullParser.START_TAG)
				{
					String tag = parser.getName();
					if ("item".equals(tag))
					{
						// Every field is reset at the start of each item, so a value from one
						// episode never carries into the next.
						inItem = true;
						title = null;
						description = null;
						url = null;
						pubDate = null;
						duration = null;
					}
					else if (inItem)
					{
						if ("title".equals(tag))
						{
							title = parser.nextText().trim();
						}
						else if ("description".equals(tag))
						{
							description = parser.nextText().trim();
						}
						else if ("enclosure".equals(tag))
						{
							// The audio address comes from the enclosure's url attribute, not from
							// element text.
							url = parser.getAttributeValue(null, "url");
						}
						else if ("pubDate".equals(tag))
						{
							pubDate = parser.nextText().trim();
						}
						else if ("itunes:duration".equals(tag))
						{
							duration = parser.nextText().trim();
						}
					}
				}
				else if ((event == XmlPullParser.END_TAG) && "item".equals(parser.getName()))
				{
					inItem = false;
					// An item with no enclosure url, or an empty one, adds no episode.
					if ((url != null) && (url.length() > 0))
					{
						AudioItem episode = new AudioItem(AudioItem.Type.REMOTE_FILE, url.trim(), title, description);
						episode.pubDate = pubDate;
						episode.duration = parseDuration(duration);
						episodes.add(episode);
					}
				}
			}

			return episodes;
		}

		/**
		 * itunes:duration as seconds: "3723", "62:03" or "1:02:03" all give 3723. Missing or
		 * unreadable text gives 0 (unknown).
		 */
		static int parseDuration(String text)
		{
			if ((text == null) || (text.length() == 0))
			{
				return 0;
			}

			int seconds = 0;
			try
			{
				for (String part : text.split(":"))
				{
					// For "1:02:03": 0*60+1 = 1, then 1*60+2 = 62, then 62*60+3 = 3723. Each part
					// is read as a double and truncated, so "62.9" counts as 62.
					seconds = (seconds * 60) + (int) Double.parseDouble(part.trim());
				}
			}
			catch (NumberFormatException e)
			{
				// One unreadable part, as in "1:xx", makes the whole value 0.
				return 0;
			}

			return seconds;
		}
	}

	/**
	 * Reads and writes a playlist's JSON file in the app's files folder:
	 * {"timestamp": ms saved at, "playlist": {id, name, ..., shuffleMode, repeatMode,
	 * currentIndex}, "items": [{type, uri, title, description, ..., pubDate, duration}]}.
	 * A loader does one load or one save. cancelMode may be set from any thread; a load stops at
	 * its next step, a save always finishes.
	 */
	public static class PlaylistLoader
	{
		public enum CancelMode
		{
			/** Not cancelled. */
			NONE,
			/** Stop loading at the next chunk read or item parsed. */
			IMMEDIATE
		}

		private enum Stage
		{
			PENDING,
			READING,
			PARSING,
			WRITING,
			DONE
		}

		/**
		 * load checks this at every chunk and every item, so setting IMMEDIATE from another thread
		 * stops it at the next check.
		 */
		public volatile CancelMode cancelMode = CancelMode.NONE;
		/** When the loaded file was saved, or when save wrote it (ms since the epoch). */
		public long timestamp;

		private final Playlist playlist;
		/**
		 * volatile because the stage queries may run on a thread other than the one running load
		 * or save.
		 */
		private volatile Stage stage = Stage.PENDING;
		private volatile boolean failed;
		/**
		 * Set only when parse reaches the end without an error or a cancel; createPlaylist builds
		 * from it.
		 */
		private PlaylistBuilder loaded;

		/** A loader for load. */
		public PlaylistLoader()
		{
			this(null);
		}

		/** A loader that saves this playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return cancelMode != CancelMode.NONE;
		}

		/**
		 * The file was read but is not a playlist file; load reports this without an exception.
		 */
		public boolean hasFailed()
		{
			return failed;
		}

		public boolean isPending()
		{
			return stage == Stage.PENDING;
		}

		public boolean isReading()
		{
			return stage == Stage.READING;
		}

		public boolean isParsing()
		{
			return stage == Stage.PARSING;
		}

		/** Reading, parsing or writing. */
		public boolean isRunning()
		{
			return (stage == Stage.READING) || (stage == Stage.PARSING) || (stage == Stage.WRITING);
		}

		/**
		 * Reads filename from the app's files folder and sets timestamp. Throws
		 * FileNotFoundException when there is no such file and IOException when it cannot be read.
		 * Unless isCancelled or hasFailed after it, createPlaylist gives the playlist.
		 */
		public void load(Context context, String filename) throws IOException
		{
			stage = Stage.READING;
			try
			{
				StringBuilder text = new StringBuilder();
				// The file is opened by name in the app's private files folder, not by path.
				InputStream in = context.openFileInput(filename);
				try
				{
					Reader reader = new InputStreamReader(in, "UTF-8");
					char[] buffer = new char[8192];
					int count;
					while ((count = reader.read(buffer)) != -1)
					{
						// A cancel returns with loaded still null, so createPlaylist then gives
						// null; the finally blocks still close the file and mark the stage DONE.
						if (isCancelled())
						{
							return;
						}
						text.append(buffer, 0, count);
					}
				}
				finally
				{
					in.close();
				}

				stage = Stage.PARSING;
				parse(text.toString());
			}
			finally
			{
				stage = Stage.DONE;
			}
		}

		private void parse(String text)
		{
			try
			{
				JSONObject root = new JSONObject(text);
				JSONObject playlistJson = root.getJSONObject("playlist");
				JSONArray array = root.getJSONArray("items");

				// The id is required: getString throws when it is missing or null, and the file
				// then counts as failed. The other fields may be absent and come back null.
				PlaylistBuilder builder = new PlaylistBuilder(playlistJson.getString("id"), string(playlistJson, "name"));
				builder.title = string(playlistJson, "title");
				builder.author = string(playlistJson, "author");
				builder.description = string(playlistJson, "description");
				builder.link = string(playlistJson, "link");
				builder.imageUrl = string(playlistJson, "imageUrl");
				builder.artwork = string(playlistJson, "artwork");
				builder.category = string(playlistJson, "category");
				builder.language = string(playlistJson, "language");
				builder.activityClassName = string(playlistJson, "activityClassName");
				// A missing name falls back to the builder's default; a name with no matching
				// constant makes valueOf throw, which is caught below.
				builder.source = PlaylistSource.valueOf(playlistJson.optString("source", PlaylistSource.AUTOMATIC.name()));
				builder.shuffleMode = ShuffleMode.valueOf(playlistJson.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				builder.repeatMode = RepeatMode.valueOf(playlistJson.optString("repeatMode", RepeatMode.OFF.name()));
				// Not checked here: the Playlist constructor turns an index outside the items into
				// -1.
				builder.currentIndex = playlistJson.optInt("currentIndex", -1);

				for (int i = 0; i < array.length(); i++)
				{
					// Checked before each item, so a cancel never adds part of one.
					if (isCancelled())
					{
						return;
					}

					JSONObject itemJson = array.getJSONObject(i);
					AudioItem item = new AudioItem
						(
							AudioItem.Type.fromName(itemJson.getString("type")),
							itemJson.getString("uri"),
							string(itemJson, "title"),
							string(itemJson, "description")
						);
					item.artist = string(itemJson, "artist");
					item.album = string(itemJson, "album");
					item.year = string(itemJson, "year");
					item.pubDate = string(itemJson, "pubDate");
					item.duration = itemJson.optInt("duration", 0);
					builder.items.add(item);
				}

				// Read after the items, so a cancel or an error leaves timestamp as it was and
				// loaded unset.
				timestamp = root.getLong("timestamp");
				loaded = builder;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				// Not JSON, a key missing, or a name no enum constant has.
				e.printStackTrace();
				failed = true;
			}
		}

		private static String string(JSONObject json, String key) throws JSONException
		{
			// isNull is true for a missing key as well as an explicit null, so both give null
			// here.
			return json.isNull(key) ? null : json.getString(key);
		}

		/**
		 * The playlist that load read, or null when none was read. A file with no name takes the
		 * name PlaylistBuilder(context) gives.
		 */
		public Playlist createPlaylist(Context context)
		{
			if (loaded == null)
			{
				return null;
			}
			// Only a file saved without a name gets one here; otherwise the stored name is kept.
			if (loaded.name == null)
			{
				loaded.name = PlaylistBuilder.labelOf(context);
			}

			return loaded.build();
		}

		/**
		 * Writes the playlist to filename in the app's files folder, stamped with the time now,
		 * replacing any earlier file.
		 */
		public void save(Context context, String filename) throws IOException
		{
			stage = Stage.WRITING;
			try
			{
				// One clock reading is both written into the file and kept in timestamp, so the
				// two agree.
				long now = System.currentTimeMillis();

				String text;
				try
				{
					text = toJson(playlist, now).toString();
				}
				catch (JSONException e)
				{
					// Wrapped so that callers handle a single exception type; the output file is
					// not opened yet, so an earlier file stays as it was.
					throw new IOException(e);
				}

				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(text.getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}

				// Set only after the write and the close succeed; a failed save leaves the earlier
				// value.
				timestamp = now;
			}
			finally
			{
				stage = Stage.DONE;
			}
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException
		{
			// put with a null value leaves the key out.
			JSONObject playlistJson = new JSONObject();
			playlistJson.put("id", playlist.id);
			playlistJson.put("name", playlist.name);
			playlistJson.put("title", playlist.title);
			playlistJson.put("author", playlist.author);
			playlistJson.put("description", playlist.description);
			playlistJson.put("link", playlist.link);
			playlistJson.put("imageUrl", playlist.imageUrl);
			playlistJson.put("artwork", playlist.artwork);
			playlistJson.put("category", playlist.category);
			playlistJson.put("language", playlist.language);
			playlistJson.put("activityClassName", playlist.ownerClassName);
			playlistJson.put("source", playlist.source.name());
			playlistJson.put("shuffleMode", playlist.shuffleMode.name());
			playlistJson.put("repeatMode", playlist.repeatMode.name());
			// Saved as it is; on load, the constructor checks it against the saved items.
			playlistJson.put("currentIndex", playlist.currentIndex);

			JSONArray array = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				JSONObject itemJson = new JSONObject();
				itemJson.put("type", item.type.name());
				itemJson.put("uri", item.uri);
				itemJson.put("title", item.title);
				itemJson.put("description", item.description);
				itemJson.put("artist", item.artist);
				itemJson.put("album", item.album);
				itemJson.put("year", item.year);
				itemJson.put("pubDate", item.pubDate);
				// Written even when 0, while unset strings are left out; load reads a missing
				// duration as 0.
				itemJson.put("duration", item.duration);
				array.put(itemJson);
			}

			JSONObject root = new JSONObject();
			root.put("timestamp", timestamp);
			root.put("playlist", playlistJson);
			root.put("items", array);

			return root;
		}
	}
}
