package com.mivorio.dev245803.app709073;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen newScreen = this.a_4.a(d_3, this.a_4.c);
        PreferenceManager preferenceManager = this.a_4;
        boolean result = true;
        if (newScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }

            preferenceManager.c = newScreen;
            result = true;
        } else {
            result = false;
        }

        if (result && newScreen != null) {

            this.b = true;
            if (this.c_3 && !this.e.hasMessages(1)) {

                this.e.obtainMessage(1).sendToTarget();
            }

        }

        this.playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        this.playModePreference.a((CharSequence) this.playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;

            preference.a(listPref.f());
        }
    }
}
