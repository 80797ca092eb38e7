/*
 * Notification settings screen whose preferences are loaded from XML in onCreate. Changes to the
 * promotion checkbox are copied into the default shared preferences under
 * "pref_is_topic_notif_enabled". initPreferences must run before the change listener is
 * registered, because it looks up the checkbox.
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

@SuppressWarnings("KotlinInternalInJava")
public class NotificationSettings_ extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    private final String TAG = "NotificationSettings_";

    private SharedPreferences pref;

    // preferences
    private CheckBoxPreference promotionStatus;

    // keys
    private static final String KEY_PROMOTION_STATUS = "promotion_status";


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.notification_settings_preferences);

        initPreferences();

        setOnPreferenceChangeListener(promotionStatus);
    }

    private void setOnPreferenceChangeListener(CheckBoxPreference... items) {
        for (CheckBoxPreference item : items) {
            item.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Returns early when there is no activity, which leaves pref and promotionStatus null.
     * findPreference returns null if the key is missing from the XML.
     */
    private void initPreferences() {
        if (getActivity() == null)
            return;

        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        promotionStatus = findPreference(KEY_PROMOTION_STATUS);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();

        if (KEY_PROMOTION_STATUS.equals(key)) {
            pref.edit().putBoolean("pref_is_topic_notif_enabled", Boolean.parseBoolean(newValue.toString())).apply();
        }

        return true;
    }
}
