/*
 * Checks navigation between screens under Robolectric. The package's launch intent must resolve to
 * PodcastDashboard, whose list holds ten podcast entries and starts the tapped podcast's screen.
 * The Up item on an episode screen and on a podcast list screen must each start the screen one
 * level higher. Each check reads the next started activity from the shadow of the screen that
 * asked for it, so that activity is never run.
 */
package com.mivorio.dev245803.app709073;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherListsThePodcastsAndOpensTheTappedOne() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(PodcastDashboard.class.getName(), main.getComponent().getClassName());

        PodcastDashboard launcher = Robolectric.buildActivity(PodcastDashboard.class, main).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // Ten rows, from the Podcast28208 title at position 0 to the Podcast28217 title at
        // position 9.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Podcast28208_activity_title), list.getAdapter().getItem(0).toString());
        assertEquals(launcher.getString(R.string.Podcast28217_activity_title), list.getAdapter().getItem(9).toString());

        // Positions count from Podcast28208, so a tap at position 3 is expected to start
        // Podcast28211.
        list.performItemClick(null, 3, 3);
        assertEquals(Podcast28211.class.getName(),
                Shadows.shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upFromAnEpisodeLeadsToItsListAndFromAListToTheLauncher() {
        TestHost.bindServices();
        Podcast28210 list = Robolectric.buildActivity(Podcast28210.class).setup().get();
        // The episode screen is built from the intent the list screen started, so it receives the
        // same extras a real tap would give it.
        list.onEpisodeClick(0);
        Podcast28210_Episode episode = Robolectric.buildActivity(Podcast28210_Episode.class,
                Shadows.shadowOf(list).getNextStartedActivity()).setup().get();

        episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Podcast28210.class.getName(), Shadows.shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(PodcastDashboard.class.getName(), Shadows.shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
