package com.renrodor.podcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import podcasthost.PodcastHost;

/**
 * Plays the Android system's part for one test (Robolectric runs no services by itself): creates
 * services, delivers started-service intents and binders, runs the main looper. It also starts the
 * podcast host stand-in and tells Robolectric's MediaPlayer shadow how long each source plays.
 */
public class AndroidSystem {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	public static AndroidSystem start() {
		PodcastHost.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(AndroidSystem::mediaInfo);
		AndroidSystem sys = new AndroidSystem();
		sys.bindable(AudioCacheService.class, "com.renrodor.podcast.AudioCache.action.START");
		sys.bindable(AudioService.class, "com.renrodor.podcast.audio.action.START");
		sys.bindable(AudioService.class, "com.renrodor.podcast.audio.action.PLAY");
		return sys;
	}

	// Extras don't count when Robolectric matches a bind intent, so one registration per action.
	private void bindable(Class<? extends Service> cls, String action) {
		Intent intent = new Intent(action, null, app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
			new ComponentName(app, cls), service(cls).onBind(intent));
	}

	// A host episode or a downloaded WAV plays for its length (8000 bytes a second after the
	// 44-byte header); any other source fails with an I/O error 1 ms into playback (the shadow
	// cannot fail a prepare; its clock moves only with the looper's idleFor).
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		String s = ReflectionHelpers.getField(source, "dataSource");
		long bytes = -1;
		for (int i = 0; i < PodcastHost.EPISODES; i++) {
			if (PodcastHost.episodeUrl(i).equals(s)) {
				bytes = PodcastHost.episodeBytes(i).length;
			}
		}
		File file = new File(s.startsWith("file://") ? s.substring(7) : s);
		if (bytes < 0 && file.isFile()) {
			bytes = file.length();
		}
		if (bytes < 44) {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			info.scheduleErrorAtOffset(1, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
			return info;
		}
		return new ShadowMediaPlayer.MediaInfo((int) ((bytes - 44) * 1000 / 8000), 0);
	}

	/** The running instance of the service, created on first use. */
	@SuppressWarnings("unchecked")
	public synchronized <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			services.put(cls, controller);
		}
		return (T) controller.get();
	}

	/** Idles the main looper and delivers every pending startService intent until nothing is pending. */
	@SuppressWarnings("unchecked")
	public void run() {
		for (int round = 0; round < 1000; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				service(cls);
				services.get(cls).withIntent(intent).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException("services keep starting each other");
	}

	/** run() with short sleeps (for background threads) until cond holds or the time is up. */
	public boolean runUntil(BooleanSupplier cond, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			run();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Creates, starts, resumes and shows the activity, then run(). */
	public <T extends Activity> T launch(Class<T> cls, Intent intentOrNull) {
		T activity = Robolectric.buildActivity(cls, intentOrNull).setup().get();
		run();
		return activity;
	}

	/** Builds and resumes the next app activity the app started; null if there is none. */
	@SuppressWarnings("unchecked")
	public Activity startNextActivity() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			return Activity.class.isAssignableFrom(cls) ? launch((Class<? extends Activity>) cls, intent) : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The broadcasts sent so far with that action, in order. */
	public List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}
}
