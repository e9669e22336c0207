/*
 * Shows the podcast preference XML and keeps each list preference's summary equal to its chosen
 * entry. onResume sets the play-mode summary and registers for changes; onPause unregisters, so
 * the listener fires only while the fragment is in the foreground.
 */
package com.galrivio.idresabkrquran;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String PREF_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";
    private ListPreference playModePreference;

    /**
     * Inflates the preferences and looks up playModePreference, which onResume uses without a
     * null check.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference = (ListPreference)findPreference(PREF_DEFAULT_PLAY_MODE);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getEntry is null when the stored value matches no entry, so this line requires the
        // play-mode value to be one of the list's values.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys that are not on this screen, and instanceof rejects
        // null. Changes to other keys and to non-list preferences are therefore ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
