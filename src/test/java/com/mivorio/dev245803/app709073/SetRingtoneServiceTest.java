/*
 * Runs SetRingtoneService once per test with an audio item, its asset folder and a ringtone type,
 * then checks the first broadcast the application recorded. A bundled asset must become the
 * default notification sound as a media store entry with the item's title, the notification flag
 * and the asset's exact bytes. A live stream and a missing file must each end in the error
 * broadcast.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private List<Intent> run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent is called directly on the created service with the same intent, so the
        // work runs synchronously on the test thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Returns every broadcast recorded so far; the tests read only the first.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void bundledItemBecomesTheNotificationSound() throws Exception {
        String folder = "Podcast28213/podcast_playlist_709073_245803_28213";
        AudioItem item = new AudioItem("welcome.mp3", "Welcome", null, TrackType.ASSET);

        List<Intent> broadcasts = run(item, folder, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0).getAction());
        // The URI stored as the actual default for notifications is queried for its title and
        // IS_NOTIFICATION columns.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor entry = context.getContentResolver().query(sound, new String[] {
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals("Welcome", entry.getString(0));
            assertEquals(1, entry.getInt(1));
        }
        try (InputStream copy = context.getContentResolver().openInputStream(sound);
             InputStream asset = context.getAssets().open(folder + "/welcome.mp3")) {
            // Comparing every byte of the asset with the content behind the new ringtone URI
            // checks that the whole file was copied.
            assertArrayEquals(readAll(asset), readAll(copy));
        }
    }

    /**
     * Reads the stream to its end in 4096-byte chunks; read returns -1 only at the end, and a
     * shorter count is written as it is.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Test
    public void liveStreamEndsInError() {
        AudioItem stream = new AudioItem("http://localhost:8765/live.mp3", "Live", null, TrackType.STREAM);

        // An empty folder is passed for items that are not assets.
        List<Intent> broadcasts = run(stream, "", RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertEquals("A live stream can't be used as a ringtone.",
                broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void missingCachedFileEndsInError() {
        AudioItem item = new AudioItem("/sdcard/no-such-file.mp3", "Gone", null, TrackType.REMOTE);

        List<Intent> broadcasts = run(item, "", RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0).getAction());
        // A failed run must leave the alarm default unset, which reads back as null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
