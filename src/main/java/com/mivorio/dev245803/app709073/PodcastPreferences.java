/*
 * Hosts the preferences screen. On creation it inflates its layout, puts a
 * PodcastPreferencesFragment into the content container and sets the toolbar up as an action bar
 * with an up button. The static getDefaultPlayMode reads the play mode the fragment stores in the
 * default shared preferences.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when nothing is stored. A stored string that is not a PlaybackMode name
     * makes valueOf throw IllegalArgumentException.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        PlaybackMode result = PlaybackMode.STREAM;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            // The key must match the list preference key in PodcastPreferencesFragment.
            result = PlaybackMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
        }

        return(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        PodcastPreferencesFragment fragment = new PodcastPreferencesFragment();

        // replace keeps a single fragment in the container, even when the activity is recreated
        // with a restored one.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, fragment).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar, whatever action bar the theme provides is set up below
        // instead.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up just closes this screen; the item is still passed to super.
                finish();
                break;
        }

        return(super.onOptionsItemSelected(item));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DevTracking.trackActivityStop(this);
    }
}
