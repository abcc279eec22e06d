/*
 * Shows the preference screen defined in R.xml.preferences. The framework saves each choice to the
 * default SharedPreferences, where the rest of the app reads it.
 */
package com.vallavel.spotifydownloader.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.vallavel.spotifydownloader.R;

/**
 * Holds "pref_search", the video search mode that TracksActivity reads: "0" takes the first
 * result, "1" the one closest in duration.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
