/*
 * An IntentService that takes an AudioItem, its asset folder and a RingtoneManager type from the
 * intent, checks that the item is a bundled asset or local file and not a live stream, copies its
 * audio into the shared folder for that type, registers it in the media store and makes it the
 * type's default sound. Android 10 and later go through insertAndWrite, earlier versions through
 * copyAndInsert, and both feed the stream to copy. Each outcome is broadcast:
 * BROADCAST_RINGTONE_SET on success, BROADCAST_ERROR with a localized message in
 * EXTRA_ERROR_MESSAGE on each failure.
 */
package com.mivorio.dev245803.app709073;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to shared storage, registers it with the media store and makes it the default ringtone,
 * notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    // Extra names
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_ITEM";
    /**
     * Optional folder under assets holding asset items; absent or empty means item.uri is a path
     * from the assets root.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_FOLDER";
    /**
     * A RingtoneManager TYPE_ constant; when absent, TYPE_RINGTONE is used.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE";

    // Broadcast Actions
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app709073.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getTypeName(type);

        // Each failed check broadcasts its own message and ends the call before anything is
        // written.
        if (item == null || item.uri == null || item.uri.length() == 0) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        if (item.isLiveStream()) {
            broadcastError(getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        // Only bundled assets and local files have something to read; other items are reported as
        // not downloaded.
        if (!item.isAsset() && !item.isLocal()) {
            broadcastError(getString(R.string.ringtone_not_downloaded, typeName));
            return;
        }

        String fileName = Uri.parse(item.uri).getLastPathSegment();
        String directory = getDirectoryForType(type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        // An unknown extension gives null, and audio/mpeg is used instead.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // For the three known types exactly one flag is true; for any other type all three are
        // false although the file goes to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri mediaUri;
        try {
            InputStream in;
            // Assets are opened as folder + "/" + uri, e.g. folder "pod1" and uri "ep.mp3" open
            // assets/pod1/ep.mp3; a file: uri is reduced to its plain path.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                in = new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
            }
            // The finally closes the input whether the copy succeeds or throws; the output is
            // closed inside copy.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mediaUri = insertAndWrite(in, values, directory, fileName);
                } else {
                    mediaUri = copyAndInsert(in, values, directory, fileName);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            broadcastError(getString(R.string.ringtone_copy_failed, typeName, e.getMessage()));
            return;
        }
        // A null uri means the media store gave no row for the insert.
        if (mediaUri == null) {
            broadcastError(getString(R.string.ringtone_not_registered, typeName));
            return;
        }
        // Changing the system default can throw SecurityException when the app may not write
        // system settings; that is reported instead of crashing the service.
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, mediaUri);
        } catch (SecurityException e) {
            broadcastError(getString(R.string.ringtone_no_permission, typeName));
            return;
        }
        Intent broadcastIntent = new Intent(BROADCAST_RINGTONE_SET);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    // Android 10 and later: the media store makes the file in the shared folder and the audio is written through it
    private Uri insertAndWrite(InputStream in, ContentValues values, String directory, String fileName) throws IOException {
        ContentResolver resolver = getContentResolver();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        // IS_PENDING 1 keeps the new entry hidden while its bytes are written; it is set to 0 only
        // after copy succeeds.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try {
            copy(in, resolver.openOutputStream(uri));
        } catch (IOException e) {
            // A failed copy deletes the partly written entry before rethrowing, so no broken entry
            // is left in the store.
            resolver.delete(uri, null, null);
            throw e;
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, done, null, null);
        return uri;
    }

    // Before Android 10: the file is written to the shared folder, then registered with the media store
    private Uri copyAndInsert(InputStream in, ContentValues values, String directory, String fileName) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; a folder that cannot be made shows up as the
        // FileOutputStream's IOException.
        dir.mkdirs();
        File file = new File(dir, fileName);
        copy(in, new FileOutputStream(file));
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Chooses the internal or external audio table that matches the path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // An entry of an earlier copy under the same path is replaced
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        return getContentResolver().insert(contentUri, values);
    }

    /**
     * Copies in 16 KiB chunks until read returns -1 and closes out even on failure; in is left for
     * the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Any type other than notification or alarm falls back to the ringtones folder.
     */
    private static String getDirectoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The localized name of the type used in error messages, with the same fallback as
     * getDirectoryForType.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }

    /**
     * Errors go out with CATEGORY_DEFAULT like the success broadcast, so one receiver filter can
     * catch both actions.
     */
    private void broadcastError(String message) {
        Intent broadcastIntent = new Intent(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(broadcastIntent);
    }
}
