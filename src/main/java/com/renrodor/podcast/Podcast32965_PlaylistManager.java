/*
 * Runs playlist load, save and expand requests from started-service intents one at a time on a
 * single daemon worker thread. The current playlist, the last status and three in-flight counters
 * live in static volatile fields that callers read directly. onStartCommand picks the request from
 * the intent action, snapshots the static playlist, raises the counters and queues the work. The
 * worker lowers the counters again before sending the broadcasts it collected and stopping its
 * start id. Loading parses a JSON file in app storage through fromJson, saving writes toJson's
 * output, and expanding builds the item list from string-array resources, fetching RSS feeds for
 * feed entries and optionally saving afterwards.
 */
package com.renrodor.podcast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads, saves and expands the list screen's playlist, one request after another on a worker
 * thread. The playlist is handed over in both directions with {@link #setPlaylist(Playlist)} and
 * {@link #getPlaylist()}; each request ends with a broadcast.
 * 
 * LOAD reads the playlist saved as JSON under FILENAME in the app's files; a missing file, or one
 * older than MAX_AGE_MILLISECS (0: any age), answers PLAYLIST_NOT_LOADED. SAVE writes the playlist
 * handed over. EXPAND fills the trackless playlist handed over from the app's track arrays: a
 * podcast feed entry is fetched (RSS 2.0) and each item with an enclosure becomes an episode; an
 * answer that is not an RSS document fails the expansion.
 */
public class Podcast32965_PlaylistManager extends Service {
	/**
	 * Intent actions are this prefix plus LOAD, SAVE or EXPAND, extra keys are EXTRA plus a key
	 * name, and result broadcasts are BROADCAST plus a result name, so senders and receivers must
	 * build the same strings.
	 */
	private static final String ACTION = "com.renrodor.podcast.Podcast32965.PlaylistManager.action.";
	private static final String EXTRA = "com.renrodor.podcast.PlaylistManager.extra.";
	private static final String BROADCAST = "com.renrodor.podcast.Podcast32965.PlaylistManager.broadcast.";
	/**
	 * Namespace URI that, with namespace processing on in parseFeed, tells itunes:duration and
	 * itunes:author apart from plain RSS elements.
	 */
	private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
	/**
	 * Used for both the connect and the read timeout of every feed fetch.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Shared between callers on any thread and the worker; volatile makes each single write
	 * visible to the other threads.
	 */
	private static volatile Playlist playlist;
	private static volatile PlaylistStatus status = PlaylistStatus.NONE;
	// Requests started and not yet finished: all, expanding ones, saving ones
	private static final AtomicInteger active = new AtomicInteger();
	private static final AtomicInteger expanding = new AtomicInteger();
	private static final AtomicInteger saving = new AtomicInteger();

	/**
	 * Created in onCreate; being single-threaded, it runs a save queued behind an expand only
	 * after the expand has finished.
	 */
	private ExecutorService worker;

	/**
	 * Stores only the reference; onStartCommand captures whatever is set here when a SAVE or
	 * EXPAND starts, so set it before starting the service.
	 */
	public static void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	/**
	 * After a successful LOAD or EXPAND this is the playlist the worker produced; EXPAND replaces
	 * the items of the captured Playlist object itself.
	 */
	public static Playlist getPlaylist() {
		return playlist;
	}

	/** Whether a request is waiting or running. */
	public static boolean isActive(Context context) {
		// The counter rises in onStartCommand before the work is queued, so this is true as soon
		// as the start is handled, not only once the worker begins.
		return active.get() > 0;
	}

	public static boolean isExpanding(Context context) {
		return expanding.get() > 0;
	}

	/** Whether a save (or an expand that saves after) is waiting or running. */
	public static boolean isSaving(Context context) {
		return saving.get() > 0;
	}

	/** What the manager last did or is doing. */
	public static PlaylistStatus getStatus(Context context) {
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				// A daemon, so that a waiting worker keeps no host process alive
				Thread thread = new Thread(r, "playlist-manager");
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	@Override
	public void onDestroy() {
		// Requests already taken still finish
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// A null intent gives a null action, which, like any unknown action, only stops this start
		// id and touches no counter or status.
		String action = intent != null ? intent.getAction() : null;
		final boolean expand = (ACTION + "EXPAND").equals(action);
		// EXPAND with SAVE_AFTER_EXPANDING set counts as a save from the start, so isSaving is
		// true for it; the worker still calls only expand, which saves on its own.
		final boolean save = (ACTION + "SAVE").equals(action)
				|| (expand && intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));
		if (!expand && !save && !(ACTION + "LOAD").equals(action)) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// The playlist handed over now is the one this request saves or expands
		final Playlist given = playlist;
		// Counters rise here on the calling thread and fall in the worker's finally block, so each
		// accepted request is counted once even when its work throws.
		active.incrementAndGet();
		if (expand)
			expanding.incrementAndGet();
		if (save)
			saving.incrementAndGet();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				List<Intent> results = new ArrayList<Intent>();
				try {
					if (expand)
						expand(intent, given, save, results);
					else if (save)
						save(intent.getStringExtra(EXTRA + "FILENAME"), given, results);
					else
						load(intent, results);
				} finally {
					// Finished before anyone hears of it
					if (save)
						saving.decrementAndGet();
					if (expand)
						expanding.decrementAndGet();
					active.decrementAndGet();
				}
				// Broadcasts go out after the counters have fallen and in the order the request
				// added them, e.g. PLAYLIST_EXPANDED before PLAYLIST_SAVED.
				for (Intent result : results)
					sendBroadcast(result);
				// stopSelf with a start id stops the service only when that id is the latest one,
				// so later requests still queued keep it running.
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	private void load(Intent intent, List<Intent> results) {
		status = PlaylistStatus.LOADING;
		// Resolved under getFilesDir, the same folder save writes to.
		File file = new File(getFilesDir(), intent.getStringExtra(EXTRA + "FILENAME"));
		long maxAge = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0);
		// Age counts from the last modification; e.g. with MAX_AGE_MILLISECS 3600000 a file
		// written 7200000 ms ago is too old, while 0 or a negative value accepts any age.
		if (!file.exists() || (maxAge > 0 && System.currentTimeMillis() - file.lastModified() > maxAge)) {
			status = PlaylistStatus.NOT_LOADED;
			results.add(broadcast("PLAYLIST_NOT_LOADED"));
			return;
		}
		try {
			// playlist is replaced only after the whole file parses, so a failed load keeps the
			// previous one; IllegalArgumentException comes from an enum name that valueOf does not
			// know.
			playlist = fromJson(new JSONObject(readText(new FileInputStream(file))));
			status = PlaylistStatus.LOADED;
			results.add(broadcast("PLAYLIST_LOADED"));
		} catch (IOException | JSONException | IllegalArgumentException e) {
			fail(PlaylistStatus.ERROR_LOADING, results);
		}
	}

	private void save(String fileName, Playlist list, List<Intent> results) {
		status = PlaylistStatus.SAVING;
		try {
			// A missing playlist becomes an IOException so it ends in the same ERROR_SAVING
			// broadcast as a failed write.
			if (list == null)
				throw new IOException("no playlist to save");
			byte[] json = toJson(list).toString().getBytes(StandardCharsets.UTF_8);
			// FileOutputStream truncates an existing file, so each save replaces the earlier
			// contents; the close in finally runs even when write throws.
			OutputStream out = new FileOutputStream(new File(getFilesDir(), fileName));
			try {
				out.write(json);
			} finally {
				out.close();
			}
			status = PlaylistStatus.SAVED;
			results.add(broadcast("PLAYLIST_SAVED"));
		} catch (IOException | JSONException e) {
			fail(PlaylistStatus.ERROR_SAVING, results);
		}
	}

	private void expand(Intent intent, Playlist given, boolean saveAfter, List<Intent> results) {
		status = PlaylistStatus.EXPANDING;
		try {
			if (given == null)
				throw new IOException("no playlist to expand");
			Resources res = getResources();
			// Each extra is a string-array resource id; a missing extra gives id 0, whose lookup
			// throws a RuntimeException that the catch below turns into ERROR_EXPANDING.
			String[] files = res.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
			String[] titles = res.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
			String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
			String[] types = res.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
			List<AudioItem> items = new ArrayList<AudioItem>();
			// The four arrays are read in step by index, so titles, descriptions and types need at
			// least as many entries as files; a shorter one throws and fails the whole expansion.
			for (int i = 0; i < files.length; i++) {
				AudioItem.Type type = Playlist.typeOf(types[i]);
				// A feed entry is replaced by all of that feed's episodes in feed order; any other
				// entry keeps its file, title and description and gets an empty date, author and
				// album and duration 0.
				if (type == AudioItem.Type.PODCAST_FEED)
					items.addAll(fetchFeed(files[i]));
				else
					items.add(new AudioItem(type, files[i], titles[i], descriptions[i], "", 0, "", ""));
			}
			// Assigned only after every entry has succeeded, so on any failure the given playlist
			// keeps its old items.
			given.items = items;
		} catch (IOException | XmlPullParserException | RuntimeException e) {
			fail(PlaylistStatus.ERROR_EXPANDING, results);
			return;
		}
		// EXPANDED is broadcast before the optional save, so a failed save follows a
		// PLAYLIST_EXPANDED and leaves status at ERROR_SAVING.
		status = PlaylistStatus.EXPANDED;
		results.add(broadcast("PLAYLIST_EXPANDED"));
		if (saveAfter)
			save(intent.getStringExtra(EXTRA + "FILENAME"), given, results);
		playlist = given;
	}

	private void fail(PlaylistStatus error, List<Intent> results) {
		status = error;
		// The status name, e.g. ERROR_LOADING, lets one ERROR receiver tell the three kinds of
		// failure apart.
		results.add(broadcast("ERROR").putExtra(EXTRA + "STATUS", error.name()));
	}

	private static Intent broadcast(String name) {
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private static List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
		HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			// Any status other than 200 becomes an IOException naming the code and the URL, which
			// fails the whole expansion.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
			InputStream in = connection.getInputStream();
			try {
				return parseFeed(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/** The episodes of an RSS 2.0 feed, in feed order; the channel title is their album. */
	private static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		// With a null encoding the pull parser works the encoding out from the stream and the XML
		// declaration.
		parser.setInput(in, null);
		List<AudioItem> items = new ArrayList<AudioItem>();
		// Per-item fields are reset at each item start tag, so no value carries over from one item
		// to the next; album is set once from the channel and shared by every item.
		String album = "", title = "", description = "", date = "", uri = null, author = "";
		int duration = 0;
		boolean inItem = false;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = parser.getName();
			// getNamespace gives null for text and other non-tag events, so rss is false there and
			// name is only used on tag events.
			boolean rss = "".equals(parser.getNamespace());
			if (event == XmlPullParser.START_TAG) {
				// Only the root element is at depth 1; e.g. an Atom feed root, or an rss element
				// in some namespace, throws and ends as ERROR_EXPANDING.
				if (parser.getDepth() == 1 && !(rss && name.equals("rss")))
					throw new XmlPullParserException("not an RSS feed: <" + name + ">");
				if (rss && name.equals("item")) {
					inItem = true;
					title = description = date = author = "";
					uri = null;
					duration = 0;
				} else if (!inItem) {
					// rss > channel > title
					if (rss && name.equals("title") && parser.getDepth() == 3)
						album = parser.nextText().trim();
				} else if (rss && name.equals("title")) {
					title = parser.nextText().trim();
				} else if (rss && name.equals("description")) {
					description = parser.nextText().trim();
				} else if (rss && name.equals("pubDate")) {
					date = parser.nextText().trim();
				} else if (rss && name.equals("enclosure")) {
					// Only the url attribute is read; an enclosure without one leaves uri null and
					// the item is dropped.
					uri = parser.getAttributeValue(null, "url");
				} else if (ITUNES.equals(parser.getNamespace()) && name.equals("duration")) {
					// Unreadable duration text gives 0 instead of failing the feed.
					duration = parseDuration(parser.nextText());
				} else if (ITUNES.equals(parser.getNamespace()) && name.equals("author")) {
					author = parser.nextText().trim();
				}
			} else if (event == XmlPullParser.END_TAG && rss && name.equals("item")) {
				inItem = false;
				// An item without an enclosure has nothing to play
				if (uri != null)
					items.add(new AudioItem(AudioItem.Type.REMOTE, uri, title, description, date, duration, author,
							album));
			}
		}
		return items;
	}

	/** Seconds from an itunes:duration: "h:mm:ss", "mm:ss" or plain seconds; 0 when unreadable. */
	static int parseDuration(String text) {
		// Each colon-separated part multiplies the total so far by 60 and adds itself, e.g.
		// "1:02:03" gives (1*60+2)*60+3 = 3723 and "45:10" gives 2710.
		int seconds = 0;
		try {
			for (String part : text.trim().split(":"))
				seconds = seconds * 60 + Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			// An empty string, a decimal such as "12.5" or any part that is not a number makes
			// parseInt throw, so the whole value becomes 0.
			return 0;
		}
		return seconds;
	}

	private static JSONObject toJson(Playlist list) throws JSONException {
		JSONArray items = new JSONArray();
		for (AudioItem item : list.items) {
			// Each AudioItem field goes under a fixed key that fromJson reads back by the same
			// name; enums are stored by name().
			items.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("date", item.date).put("duration", item.duration)
					.put("author", item.author).put("album", item.album));
		}
		return new JSONObject().put("name", list.name).put("sourceFile", list.sourceFile)
				.put("assetFolder", list.assetFolder).put("sortKey", list.sortKey).put("tag", list.tag)
				.put("detailClassName", list.detailClassName).put("ordering", list.ordering.name())
				.put("shuffleMode", list.shuffleMode.name()).put("repeatMode", list.repeatMode.name())
				.put("items", items);
	}

	/**
	 * Every key is required: getString and getInt throw JSONException when one is missing, and
	 * load reports that as ERROR_LOADING.
	 */
	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist list = new Playlist();
		list.name = json.getString("name");
		list.sourceFile = json.getString("sourceFile");
		list.assetFolder = json.getString("assetFolder");
		list.sortKey = json.getString("sortKey");
		list.tag = json.getString("tag");
		list.setDetailClassName(json.getString("detailClassName"));
		list.ordering = Playlist.Ordering.valueOf(json.getString("ordering"));
		list.shuffleMode = Playlist.ShuffleMode.valueOf(json.getString("shuffleMode"));
		list.repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
		JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			list.items.add(new AudioItem(AudioItem.Type.valueOf(item.getString("type")), item.getString("uri"),
					item.getString("title"), item.getString("description"), item.getString("date"),
					item.getInt("duration"), item.getString("author"), item.getString("album")));
		}
		return list;
	}

	private static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer))
				bytes.write(buffer, 0, n);
			// Decoding once, after all bytes are read, keeps a multi-byte UTF-8 character whole
			// when it straddles two 8 KiB reads.
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
