/*
 * Each intent is handled on the IntentService worker thread, one at a time. onHandleIntent reads
 * the track, folder and type extras and calls setRingtone, which chooses the folder and flag by
 * type and opens the source stream. setRingtone then builds the MediaStore row, copies through
 * copy and makes the row the default of its type. toPath and getMimeType derive the file name and
 * MIME type from the track's uri. Any failure, including an IOException, becomes the ERROR
 * broadcast.
 */
package com.brineno.savvydev;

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

/**
 * Sets one track as the default ringtone, notification sound or alarm. The track (an asset of the
 * playlist's folder, or a local file) is copied to the matching public sound folder, added to the
 * MediaStore with the matching IS_* flag and made the default of its type. From Android 10 the
 * MediaStore makes the file in that folder and the copy is written through it; before, the
 * service writes the file and gives the MediaStore its path. The result goes out as a local
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is broadcast for a null intent.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.brineno.savvydev.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.brineno.savvydev.SetRingtoneService.AUDIO_FOLDER");
        // One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        int type = intent.getIntExtra("com.brineno.savvydev.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays false when the track extra is missing or an IOException is thrown, so both cases
        // send ERROR.
        boolean set = false;
        if (item != null) {
            try {
                set = setRingtone(item, folder, type);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(set ? "com.brineno.savvydev.SetRingtoneService.RINGTONE_SET"
                : "com.brineno.savvydev.SetRingtoneService.ERROR");
        // A receiver's filter must list CATEGORY_DEFAULT to match this intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent locally, so only receivers in this app's process get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false for a type other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, for a
     * track that is neither an asset nor a local file, and when the MediaStore gives no row for
     * the copy.
     */
    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String column;
        // Each type picks both its public folder and its IS_* column. An unknown type returns
        // before any stream is opened, so nothing needs closing.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }
        String source = item.uri;
        // Returns before opening anything, so no stream is left open.
        if (source == null || source.length() == 0) {
            return false;
        }
        InputStream in;
        if (item.isAsset()) {
            // Assets live in the playlist's folder, for example "audio/a.mp3".
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + source : source);
        } else if (item.isLocalFile()) {
            in = new FileInputStream(toPath(source));
        } else {
            // No stream was created on this path, so returning leaves nothing open.
            return false;
        }
        String name = new File(toPath(source)).getName();
        String title = item.title != null && item.title.length() > 0 ? item.title : name;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        // All four flags are written false first and only the chosen column is set true
        // afterwards. The row is then listed under this type alone, and not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        values.put(column, true);
        Uri ringtoneUri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store writes the file itself: the row names the sound
                // folder, and the copy goes through the row's own output stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // For example "Ringtones/", the folder of Environment.DIRECTORY_RINGTONES.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (ringtoneUri == null) {
                    return false;
                }
                // copy closes this output stream, and the input is closed in the finally below.
                copy(in, getContentResolver().openOutputStream(ringtoneUri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored. If the folder still doesn't exist,
                // FileOutputStream throws an IOException, which ends as ERROR.
                dir.mkdirs();
                File target = new File(dir, name);
                // An existing file of the same name in the folder is truncated and overwritten.
                copy(in, new FileOutputStream(target));
                String path = target.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // A row left by an earlier copy to the same path is replaced, not duplicated.
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                ringtoneUri = getContentResolver().insert(contentUri, values);
                if (ringtoneUri == null) {
                    return false;
                }
            }
        } finally {
            // Closes the source on every path once it is open, including the null-insert returns.
            in.close();
        }
        // Reached only after the insert gave a row, so the default points at the fresh copy.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        return true;
    }

    /**
     * A "file:" URI gives its path; anything else is taken as a path already.
     */
    private static String toPath(String source) {
        Uri uri = Uri.parse(source);
        return "file".equals(uri.getScheme()) ? uri.getPath() : source;
    }

    /**
     * From the file extension, for example "audio/mpeg" for "a.mp3". An unknown extension gives
     * "audio/*".
     */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mimeType = dot >= 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase())
                : null;
        return mimeType != null ? mimeType : "audio/*";
    }

    /**
     * Copies in 8 KB chunks until the end of input. The output is always closed, even on failure,
     * and the input is left for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
