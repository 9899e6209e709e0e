/*
 * Checks the Track info dialog for three kinds of rows: a live stream whose status comes from the
 * feed server, a remote file, and an asset bundled in the app. The class rule keeps the server up
 * for all tests. setUp binds the services and makes every media source ready before each test
 * opens its screen through TestHost.openList. trackInfo opens the row's context menu, picks the
 * entry and polls for the dialog. text then reads one field, giving null for hidden fields so a
 * test can assert that a section is absent.
 */
package com.mivorio.dev245803.app709073;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

// The "Track info" entry of a list row's context menu and the dialog it shows.
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    @ClassRule
    public static final ExternalResource server = TestHost.feedServer();

    @Before
    public void setUp() {
        TestHost.screens();
    }

    // Chooses "Track info" in the row's context menu and waits for the dialog the task's answer brings up.
    private static Dialog trackInfo(Activity screen, int position) throws Exception {
        // createContextMenu asks the row's view to add its items to this builder, as a long press
        // would. The row must already be laid out, which openList does, or
        // findViewHolderForAdapterPosition returns null.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        // Items are matched by their displayed title. If several match, the last one wins; if none
        // does, null is passed on.
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                info = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(info);
        // Up to 500 rounds with a 10 ms sleep each, about five seconds. Each round runs pending
        // main-looper work so the task's posted answer can show the dialog. A dialog counts only
        // if it contains shoutcast_text, and a null return makes the caller's assertNotNull fail.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && dialog.findViewById(R.id.shoutcast_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // INVISIBLE and GONE both read as null, so asserting null checks that the section is
        // hidden rather than merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        // The expected strings are joined with the platform's line separator, the same one the
        // dialog's text is checked against.
        String nl = System.getProperty("line.separator");
        Dialog dialog = trackInfo(TestHost.openList(Podcast28210.class), 0);
        assertNotNull(dialog);
        assertEquals("City Radio Live" + nl + nl + "City Radio Live - Evening Jazz", text(dialog, R.id.title_text));
        // Each figure is a field of the server's /7.html status line in the order FeedServer
        // documents: listeners 3, unique 5, peak 12, maximum 100, bitrate 64.
        assertEquals("The stream is online." + nl + "Listeners: 3 (unique 5)" + nl + "Peak listeners: 12" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
    }

    // A screen of its own: Robolectric's showDialog prepares a managed dialog only when it first creates it
    @Test
    public void remoteFileShowsItsTitleAndDescription() throws Exception {
        // Row 1 is a remote file, so the stream-status section must stay hidden while the title
        // and description show.
        Dialog dialog = trackInfo(TestHost.openList(Podcast28210.class), 1);
        assertNotNull(dialog);
        assertEquals("Best of the week", text(dialog, R.id.title_text));
        assertEquals("The week's favourite moments, recorded.", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void bundledAssetShowsItsTags() throws Exception {
        // The screen opens the asset itself, so its tags are keyed by the asset's offset, whatever descriptor reads it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opens the same asset the screen plays so that the DataSource key built from its
        // descriptor, offset and length matches the screen's own lookup. The transform makes that
        // key depend only on the offset. The descriptor is closed at once because only its numbers
        // are needed.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Podcast28213/podcast_playlist_709073_245803_28213/welcome.mp3");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Garden Club");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden Notes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

        Dialog dialog = trackInfo(TestHost.openList(Podcast28213.class), 0);
        assertNotNull(dialog);
        assertEquals("Welcome to Garden Notes", text(dialog, R.id.title_text));
        assertEquals("Garden Club", text(dialog, R.id.artist_text));
        assertEquals("Garden Notes", text(dialog, R.id.album_text));
        assertEquals("2018", text(dialog, R.id.year_text));
    }
}
