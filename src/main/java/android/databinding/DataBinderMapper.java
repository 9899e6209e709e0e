package android.databinding;

import com.mivorio.dev245803.app709073.R;
import com.mivorio.dev245803.app709073.layout.AudioEpisodeMainBinding;
import com.mivorio.dev245803.app709073.layout.AudioMainBinding;
import com.mivorio.dev245803.app709073.layout.DataDummyBinding;

import android.view.View;

// Written by hand in place of the data-binding compiler's output: maps the app's bound layouts
// to their binding classes for DataBindingUtil.
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.audio_main:
                return AudioMainBinding.bind(view, bindingComponent);
            case R.layout.audio_episode_main:
                return AudioEpisodeMainBinding.bind(view, bindingComponent);
            case R.layout.data_dummy:
                return DataDummyBinding.bind(view, bindingComponent);
        }
        return null;
    }

    // No bound layout has a <merge> root
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/audio_main_0":
                return R.layout.audio_main;
            case "layout/audio_episode_main_0":
                return R.layout.audio_episode_main;
            case "layout/data_dummy_0":
                return R.layout.data_dummy;
        }
        return 0;
    }

    // Only BR._all is known; the names of data_dummy's variables were not kept
    String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
