/*
 * Robolectric tests that loop over the screen classes Podcast28208 to Podcast28217, load each by
 * name through reflection and open it with TestHost.openList. setUp calls TestHost.screens before
 * each test, and a class rule from TestHost.feedServer wraps the whole class. One test clicks the
 * first list row, checks that the started intent names the matching _Episode class, builds that
 * screen from the intent and compares titles. The other test clicks the repeat indicator three
 * times and reads the toast after each click.
 */
package com.mivorio.dev245803.app709073;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Every podcast screen shows its list, opens the first episode from it and cycles its repeat mode.
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {
    /**
     * A JUnit ClassRule runs its before and after steps once around all tests of the class, not
     * around each test.
     */
    @ClassRule
    public static final ExternalResource server = TestHost.feedServer();

    @Before
    public void setUp() {
        TestHost.screens();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachScreenListsItsEpisodesAndOpensTheFirst() throws Exception {
        // Ten variants, 28208 through 28217 inclusive; the unchecked casts are needed because
        // Class.forName returns Class<?>.
        for (int variant = 28208; variant <= 28217; variant++) {
            String name = "com.mivorio.dev245803.app709073.Podcast" + variant;
            Activity screen = TestHost.openList((Class<? extends Activity>) Class.forName(name));
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            assertTrue(name, list.getAdapter().getItemCount() > 0);

            // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
            // list must already be laid out when openList returns. The title is read before the
            // click so it can be compared on the episode screen.
            View row = list.findViewHolderForAdapterPosition(0).itemView;
            String title = text(row, R.id.title_text);
            row.performClick();
            // Robolectric records started activities instead of launching them, so the episode
            // screen is built by hand from the recorded intent.
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(name + "_Episode", started.getComponent().getClassName());
            Activity episode = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name + "_Episode"), started)
                    .setup().get();
            assertEquals(name, title, text(episode.findViewById(android.R.id.content), R.id.title_text));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachScreensRepeatIndicatorGoesOneTrackAllTracksOff() throws Exception {
        // Each freshly opened screen's first click must give repeating_current_song, then all
        // songs, then off.
        int[] modes = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int variant = 28208; variant <= 28217; variant++) {
            String name = "com.mivorio.dev245803.app709073.Podcast" + variant;
            Activity screen = TestHost.openList((Class<? extends Activity>) Class.forName(name));
            for (int mode : modes) {
                screen.findViewById(R.id.indicator_repeat).performClick();
                assertEquals(name, screen.getString(mode), ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
