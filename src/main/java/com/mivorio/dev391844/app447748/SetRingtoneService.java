/*
 * Copies one audio item, read from the app's assets or downloaded from its URL, into the shared
 * ringtone, notification or alarm folder and registers it in the media store with the matching
 * flag. From API 29 the media store entry is created first and the bytes are written through it;
 * before that a file is written directly and its path is then inserted. Only after the stream is
 * closed and a content URI exists is the copy made the default sound. Each handled intent, a null
 * one included, ends in exactly one local broadcast: RINGTONE_SET on success, ERROR otherwise.
 */
package com.mivorio.dev391844.app447748;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies the track given in its extras to external storage, registers the copy in the media store
 * as a ringtone, notification or alarm sound and makes it the default sound of that type. The
 * outcome goes out as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.mivorio.dev391844.app447748.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false on every failure path: null intent, missing item, unknown type, a false
        // return from setSound, or a caught exception.
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing extra reads as 0, which matches none of the three RingtoneManager types,
            // so setSound returns false and ERROR is sent.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
            try {
                done = item != null && setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                Log.w("SetRingtoneService", "Could not set the sound", e);
            }
        }
        // Sent in every case, so a waiting screen always hears back once per request.
        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // The RingtoneManager type picks both the public folder the copy lands in and the media
        // store column that flags it for that use.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                return false;
        }
        // The file keeps the last segment of the item's URI, e.g. "sounds/bell.mp3" gives
        // "bell.mp3"; a URI ending in "/" gives no usable name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            return false;
        }
        // For "bell.mp3" the extension is "mp3", which maps to "audio/mpeg"; an unknown extension
        // falls back to that same type below.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        // An item without a title is listed under its file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(flag, true);

        Uri uri;
        // Opened before either branch so that the finally below closes it on every return path.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the media store from API 29 on.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH places the entry in the chosen public folder, e.g.
                // Environment.DIRECTORY_RINGTONES.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                // The bytes go into the entry just inserted, so the media store row exists before
                // any data is written.
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The folder is created when missing; if it is neither present nor creatable
                // nothing is written.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return false;
                }
                // A file of the same name is overwritten by the FileOutputStream.
                File file = new File(dir, name);
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // An earlier copy of the same file is replaced in the media store.
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                // Inserted only after the copy finished, so the DATA path points at a complete
                // file.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
            }
        } finally {
            in.close();
        }
        // Reached only with a non-null URI from one of the two inserts.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** An asset is read from the playlist folder; a remote item is downloaded from its URL. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder, e.g. folder "sounds" and uri
            // "bell.mp3" open "sounds/bell.mp3"; with no folder the uri is the asset path itself.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        // Any other item is downloaded; a bad URL or failed connection throws IOException, which
        // onHandleIntent catches.
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            // Only count bytes are written, because the last read usually fills just part of the
            // buffer.
            out.write(buffer, 0, count);
        }
    }
}
