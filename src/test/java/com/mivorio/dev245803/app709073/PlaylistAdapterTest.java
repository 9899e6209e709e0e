/*
 * Checks PlaylistAdapter on a RecyclerView inside a bare Activity. Each row shows its item's
 * title, and only the first row is activated. A downloaded item's row shows the cache status text.
 * Clicks and long clicks reach the two callbacks with the row's position.
 */
package com.mivorio.dev245803.app709073;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTitleAndCacheStatusAndReportClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist("test", Arrays.asList(
                new AudioItem("http://localhost:8765/one.mp3", "One", null, TrackType.REMOTE),
                new AudioItem("http://localhost:8765/two.mp3", "Two", null, TrackType.REMOTE)));
        AudioCacheMap cache = new AudioCacheMap();
        // Only the second URI is marked downloaded, so only the second row's status text is
        // checked against DOWNLOADED.
        cache.setStatus("http://localhost:8765/two.mp3", CacheItem.CacheStatus.DOWNLOADED);
        final List<Integer> clicked = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, position -> clicked.add(position),
                (menu, position) -> menus.add(position), playlist, cache, R.layout.podcast_list_row_podcast28208));
        activity.setContentView(list);
        // Measuring and laying out at a fixed 480 by 800 size makes the RecyclerView bind its
        // rows, so getChildAt(0) and getChildAt(1) exist before the assertions.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("One", ((TextView) first.findViewById(R.id.title_text)).getText().toString());
        assertTrue(first.isActivated());
        assertFalse(second.isActivated());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED.getDisplayText(activity),
                ((TextView) second.findViewById(R.id.status_text)).getText().toString());

        // A click feeds the first callback and a long click feeds the second; each must receive
        // position 1 exactly once.
        second.performClick();
        second.performLongClick();
        assertEquals(Arrays.asList(1), clicked);
        assertEquals(Arrays.asList(1), menus);
    }
}
