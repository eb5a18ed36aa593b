/*
 * Builds the settings screen from the preferences XML; each change is saved to the default shared
 * preferences at once, where the next playback reads it.
 */
package com.lorvatia.atkplayer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the player preferences that FFPlayerActivity.loadPlayerPreferences reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
