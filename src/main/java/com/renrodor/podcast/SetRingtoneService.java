/*
 * Copies an audio item into the shared media store, under the folder that matches the requested
 * sound kind, and makes the new entry the device default for that kind. onHandleIntent reads the
 * item, asset folder and type from the intent and calls copyToMedia, which inserts a media row and
 * streams the audio from open into it; it then sets the returned uri through RingtoneManager. Any
 * IOException or RuntimeException along the way produces an ERROR broadcast instead of
 * RINGTONE_SET.
 */
package com.renrodor.podcast;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an audio item the phone's ringtone, notification sound or alarm sound: copies it into
 * the shared Ringtones, Notifications or Alarms media and sets it with RingtoneManager. Sends
 * RINGTONE_SET when done, ERROR when it failed (both with RINGTONE_TYPE).
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "com.renrodor.podcast.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.renrodor.podcast.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.renrodor.podcast.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.renrodor.podcast.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.renrodor.podcast.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// Without a RINGTONE_TYPE extra the item becomes the ringtone; the same type value comes
		// back in the result broadcast.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean done;
		try {
			Uri sound = copyToMedia(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			done = true;
		} catch(IOException | RuntimeException e) {
			done = false;
		}
		Intent result = new Intent(done ? RINGTONE_SET : ERROR);
		result.putExtra(RINGTONE_TYPE, type);
		sendBroadcast(result);
	}

	// Writes the item's audio into the shared folder of its kind and adds it to the media store.
	private Uri copyToMedia(AudioItem item, String folder, int type) throws IOException {
		// Notification and alarm types pick their own folders; any other type value, TYPE_RINGTONE
		// included, goes to Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		// E.g. a uri ending in sounds/intro.mp3 gives name intro.mp3 and extension mp3; when no
		// MIME type is found for the extension, the row falls back to audio/mpeg.
		String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
		String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// From Android 10 on, the row names a folder relative to shared storage; before that it
		// needs an absolute file path in the public folder, which is created first.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getPath());
		}
		Uri sound = getContentResolver().insert(collection, values);
		// Without a row uri there is nowhere to write, so the copy is not attempted.
		if(sound == null)
			throw new IOException("media store refused " + fileName);
		InputStream in = open(item, folder);
		OutputStream out = getContentResolver().openOutputStream(sound);
		try {
			byte[] buffer = new byte[8192];
			for(int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
		return sound;
	}

	// The item's audio: a bundled asset (in folder), a raw resource (by name), a local file or a
	// remote file.
	private InputStream open(AudioItem item, String folder) throws IOException {
		if(item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		if(item.isResource())
			return getResources().openRawResource(getResources().getIdentifier(item.uri, "raw", getPackageName()));
		if(item.isRemote())
			return new URL(item.uri).openStream();
		return new FileInputStream(item.uri.startsWith("file://") ? item.uri.substring(7) : item.uri);
	}
}
