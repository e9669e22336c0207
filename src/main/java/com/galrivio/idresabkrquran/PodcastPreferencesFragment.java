package com.galrivio.idresabkrquran;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps the summary of each list preference showing its current entry while the screen is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String PREF_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";
    private ListPreference playModePreference;

    /**
     * Must run after super.onCreate, and throws otherwise. It also looks up playModePreference,
     * which onResume uses without a null check.
     */
    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = this.a.a(d_3, b());
        PreferenceManager preferenceManager = this.a;
        boolean screenChanged;
        // Replace the current screen, detaching the old one
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && preferenceScreen != null) {
            b = true;
            // Message 1 is posted only if none is already queued, so repeated calls post at most
            // one.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        playModePreference = (ListPreference)b().c(PREF_DEFAULT_PLAY_MODE);
    }

    /**
     * The listener is registered only while resumed, and onResume registers it again.
     */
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
        // Fills in the summary once on resume, because the listener only reacts to later changes.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key with no matching preference, or a preference that is not a list, is ignored.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;
            preference.a(listPreference.f());
        }
    }
}
