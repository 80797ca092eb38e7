/*
 * Settings screen for local audio, built from the audio_settings_preferences XML. Clicking the
 * full-scan entry asks Helper to scan the songs read through LocalAudioLoader, given the removable
 * internal storage and SD card paths. Toggling the auto-scan checkbox copies the new value into
 * the default SharedPreferences under "pref_auto_scan". The preferences are loaded in onCreate,
 * then looked up by key and wired to this fragment as listener, in that order.
 */
package ru.syvitro.skachat.ui.sections;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.medialoaders.LocalAudioLoader;

public class AudioSettings_ extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {

    private final String TAG = "AudioSettings_";

    /**
     * These keys must match the keys of the entries in the XML resource, or findPreference finds
     * nothing.
     */
    private static final String KEY_AUTO_SCAN = "auto_scan";
    private static final String KEY_FULL_SCAN = "full_scan";

    private Preference fullScan;
    private CheckBoxPreference autoScan;
    private Helper helper;
    private SharedPreferences pref;

    /**
     * Left empty because the hierarchy is loaded in onCreate instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to come before initPreferences, since findPreference only searches preferences that
        // are already loaded.
        addPreferencesFromResource(R.xml.audio_settings_preferences);

        initPreferences();
        setOnPreferenceClickListener(fullScan);
        setOnPreferenceChangeListener(autoScan);

    }

    private void setOnPreferenceClickListener(Preference... preferences) {
        for (Preference preference : preferences) {
            preference.setOnPreferenceClickListener(this);
        }
    }

    private void setOnPreferenceChangeListener(CheckBoxPreference... preferences) {
        for (CheckBoxPreference preference : preferences) {
            preference.setOnPreferenceChangeListener(this);
        }
    }

    private void initPreferences() {
        if (getActivity() == null) { return; }

        helper = Helper.getInstance();
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        fullScan = findPreference(KEY_FULL_SCAN);
        autoScan = findPreference(KEY_AUTO_SCAN);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (KEY_FULL_SCAN.equals(preference.getKey())) {

            // The song list comes from a cursor built with null for both extra arguments, and the
            // fragment's view is passed along with the two storage paths.
            helper.scanFiles(LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(getActivity(), null, null)),
                    helper.getRemovableInternalStoragePath(), helper.getRemovableSdCardPath(), true, getView());
        }
        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (KEY_AUTO_SCAN.equals(preference.getKey())) {
            // newValue from a checkbox is a Boolean, so toString gives "true" or "false" and
            // parses back to the same value; the copy goes under "pref_auto_scan", separate from
            // the checkbox's own "auto_scan" key.
            pref.edit().putBoolean("pref_auto_scan", Boolean.parseBoolean(newValue.toString())).apply();
        }
        // Returning true accepts the change, so the checkbox updates and stores its own value.
        return true;
    }


}
