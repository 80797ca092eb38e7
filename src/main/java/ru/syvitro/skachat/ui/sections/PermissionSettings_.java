/*
 * Permission settings screen with three entries: install from unknown sources, storage access, and
 * a GDPR entry. onCreate loads the XML, looks up the entries, registers this as their click
 * listener, and enables each permission entry only while its permission is still missing. Clicks
 * open the matching system settings page or start GdprHelper.
 */
package ru.syvitro.skachat.ui.sections;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.helper.GdprHelper;
import ru.syvitro.skachat.helper.Helper;

public class PermissionSettings_ extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    private final String TAG = "PermissionSettings_";

    // preferences
    private Preference update;
    private Preference storage;
    private Preference gdpr;

    // keys
    private static final String KEY_UPDATE_PERMISSION = "update_permission";
    private static final String KEY_STORAGE_PERMISSION = "storage_permission";
    /**
     * Must match the key in the preference XML exactly as spelled here.
     */
    private static final String KEY_GDPR_PERMISSION = "gpdr_permission";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.permission_preferences);

        // Must run before the listeners are set and before the entries are enabled, because it
        // fills the preference fields.
        initPreferences();

        setOnPreferenceClickListener(storage, update, gdpr);

        // On Android O or later, the update entry is enabled only while the app cannot yet request
        // package installs. Below O it is always disabled, since that settings page does not exist
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getActivity() != null) {
                update.setEnabled(!getActivity().getPackageManager().canRequestPackageInstalls());
            }
        } else {
            update.setEnabled(false);
        }

        // Enabled only while storage permission is missing, so a user who has already granted it
        // cannot open the page from here.
        storage.setEnabled(!Helper.checkStoragePermission(getActivity()));
    }

    private void setOnPreferenceClickListener(Preference... items) {
        for (Preference item : items) {
            item.setOnPreferenceClickListener(this);
        }
    }

    private void initPreferences() {
        if (getActivity() == null)
            return;

        update = findPreference(KEY_UPDATE_PERMISSION);
        storage = findPreference(KEY_STORAGE_PERMISSION);
        gdpr = findPreference(KEY_GDPR_PERMISSION);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();

        switch (key) {
            case KEY_UPDATE_PERMISSION:
                if (getActivity() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Opens the unknown-sources settings page for this package only.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getActivity().getPackageName()));
                        startActivity(intent);
                    }
                }
                break;
            case KEY_STORAGE_PERMISSION:
                if (getActivity() != null) {
                    // Opens this app's details page, where the user can grant storage access.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
                break;
            case KEY_GDPR_PERMISSION:
                // Unlike the other two entries, this one runs without checking that the activity
                // is non-null.
                new GdprHelper(getActivity()).initialise();
                break;
        }

        return false;
    }
}
