/*
 * Robolectric tests that inflate three layouts with DataBindingUtil and check the generated
 * binding classes. For each, the binding fields must be the same view objects that findViewById
 * returns. For audio_main they also inflate the music controls ViewStub through its proxy and
 * check its root, while the app bar stub stays uninflated. The episode and dummy layouts are
 * checked the same way, field against view.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.mivorio.dev245803.app709073.layout.AudioEpisodeMainBinding;
import com.mivorio.dev245803.app709073.layout.AudioMainBinding;
import com.mivorio.dev245803.app709073.layout.DataDummyBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
    /**
     * Inflating through a ContextThemeWrapper applies AppTheme to the inflated views, as an
     * activity with that theme would.
     */
    private final LayoutInflater inflater = LayoutInflater.from(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

    @Test
    public void audioMainBindsItsLayoutAndInflatesItsStubs() {
        AudioMainBinding binding = DataBindingUtil.inflate(inflater, R.layout.audio_main, null, false);
        // The drawer layout is the root view of audio_main.
        assertSame(binding.drawerLayout, binding.getRoot());
        assertSame(binding.contentAdLayout, binding.getRoot().findViewById(R.id.contentAdLayout));
        assertSame(binding.bannerScrimStart, binding.getRoot().findViewById(R.id.bannerScrimStart));
        // getBinding on a bound root returns the binding that inflated it.
        assertSame(binding, DataBindingUtil.getBinding(binding.getRoot()));

        // A stub's proxy reports inflated only after its ViewStub is inflated; only the music
        // controls stub is, so appBarStub stays false.
        binding.musicControlsStub.getViewStub().inflate();
        assertTrue(binding.musicControlsStub.isInflated());
        assertSame(binding.musicControlsStub.getRoot(), binding.getRoot().findViewById(R.id.music_controls));
        assertFalse(binding.appBarStub.isInflated());
        // executePendingBindings runs any queued binding work now, after which none may remain.
        binding.executePendingBindings();
        assertFalse(binding.hasPendingBindings());
    }

    @Test
    public void episodeAndDummyLayoutsBindToTheirClasses() {
        AudioEpisodeMainBinding episode = DataBindingUtil.inflate(inflater, R.layout.audio_episode_main, null, false);
        assertSame(episode.backgroundImage, episode.getRoot().findViewById(R.id.background_image));
        // appBarStub wraps the ViewStub with id app_bar, which stays in the tree until it is
        // inflated.
        assertSame(episode.appBarStub.getViewStub(), episode.getRoot().findViewById(R.id.app_bar));

        DataDummyBinding dummy = DataBindingUtil.inflate(inflater, R.layout.data_dummy, null, false);
        // The data_dummy root view is bound under the field root and carries no tag.
        assertSame(dummy.root, dummy.getRoot());
        assertNull(dummy.root.getTag());
    }
}
