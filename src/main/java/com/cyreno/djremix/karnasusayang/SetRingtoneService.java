/*
 * Works on the IntentService worker thread. It reads the track, asset folder and sound type from
 * the intent extras, picks the matching public directory, and copies the bytes from openTrack into
 * a new media-store entry. On API 29 and up, the copy is written through the content resolver into
 * a store-made entry. Below that, a file is written first and then registered by its path. The
 * outcome is sent as a local broadcast, either PREFIX + "RINGTONE_SET" or PREFIX + "ERROR", so a
 * screen should listen for both actions.
 */
package com.cyreno.djremix.karnasusayang;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies it to the matching
 * folder of external storage, adds the copy to the media store and makes it the default. The
 * screens have checked the permissions, the storage and the kind of track before.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * PREFIX is the start of both the extra keys read in onHandleIntent and the result actions
	 * broadcast at its end.
	 */
	private static final String PREFIX = "com.cyreno.djremix.karnasusayang.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra the sound is a ringtone. Any type that is neither alarm nor
		// notification also gets the ringtones directory.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The result starts as ERROR and changes only after a media-store uri was made and set as
		// the default.
		String result = "ERROR";
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		// The file name is the last path segment, so "folder/remix_1.wav" gives "remix_1.wav".
		// With no slash, lastIndexOf returns -1 and the whole uri is used.
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		// An unknown or missing extension gives null, and the store is then told audio/mpeg.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		// try-with-resources closes the source on every path. IOExceptions from opening or
		// copying, and RuntimeExceptions such as a SecurityException from the settings write, end
		// in the catch and leave the result as ERROR.
		try (InputStream track = openTrack(item, folder)) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// The flags follow the type. For a type other than these three, all three are false,
			// although the file still goes to the ringtones directory.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			if (Build.VERSION.SDK_INT >= 29) {
				// The media store places the copy; the app writes it through the store.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// insert can return null. In that case no bytes are copied, and the check below
				// leaves the result as ERROR.
				if (uri != null) {
					try (OutputStream out = getContentResolver().openOutputStream(uri)) {
						copy(track, out);
					}
				}
			} else {
				File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// The result of mkdirs is not checked. If the folder cannot be made, the
				// FileOutputStream throws an IOException, which is caught below.
				copy.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(copy)) {
					copy(track, out);
				}
				// The file is closed before DATA is set and the entry inserted, so the store is
				// pointed at a complete file.
				values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
				// getContentUriForPath picks the internal or the external audio table from the
				// file's path.
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
			}
			if (uri != null) {
				// Writing the default needs the WRITE_SETTINGS permission, which the screens check
				// before starting the service.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent done = new Intent(PREFIX + result);
		// LocalBroadcastManager matches an intent's categories against a filter, so receivers must
		// list CATEGORY_DEFAULT to get this broadcast.
		done.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	/** The track's bytes: the asset, the finished download or the remote file. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		// The cached path is looked up first, but an asset item is always read from the assets,
		// even when a cached copy exists.
		String cached = AudioService.cachedPath(item);
		if (item.isAsset()) {
			// With a folder the asset path is folder + "/" + uri, so folder "Audio1" and uri
			// "a.wav" give "Audio1/a.wav". A null or empty folder uses the uri alone.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else if (cached != null) {
			return new FileInputStream(cached);
		}
		// This is the remote case. A uri that is not a valid URL throws MalformedURLException,
		// which is an IOException and so is caught in onHandleIntent.
		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// The loop stops at -1, the end of the stream. read returns 0 only for an empty buffer,
		// and this buffer is never empty.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
	}
}
