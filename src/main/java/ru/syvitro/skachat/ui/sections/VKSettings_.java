package ru.syvitro.skachat.ui.sections;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.syvitro.skachat.helper.Helper;

/**
 * VK settings: the download folder, the sections cached while playing, the order of the
 * downloads list and the cache backup. The screen's own keys are not stored; each change is
 * written under the "pref_" key, in the type the rest of the app reads it with.
 */
public class VKSettings_ extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    // keys
    private static final String KEY_DOWNLOAD_FOLDER = "download_folder";
    private static final String KEY_AUTO_CACHE_CATEGORIES = "auto_cache_categories";
    private static final String KEY_SORTED_ID = "sorted_id";
    private static final String KEY_SET_BACKUP = "set_backup";

    private SharedPreferences pref;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = getPreferenceManager().getContext();
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

        // Folder path (String) where DownloadService writes "Artist - Title.mp3" and Downloads_
        // lists files.
        EditTextPreference downloadFolder = new EditTextPreference(context);
        downloadFolder.setKey(KEY_DOWNLOAD_FOLDER);
        downloadFolder.setPersistent(false);
        downloadFolder.setTitle("Папка для загрузок");
        downloadFolder.setDialogTitle("Папка для загрузок");
        downloadFolder.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
        downloadFolder.setIconSpaceReserved(false);
        screen.addPreference(downloadFolder);
        downloadFolder.setText(pref.getString("pref_download_folder", Helper.getInstance().getDefaultDownloadPath()));

        // Sections whose songs are cached while they play, stored as Arrays.toString of the
        // chosen numbers, e.g. "[0, 2]": 0 my music, 1 my playlists, 2 home.
        MultiSelectListPreference autoCache = new MultiSelectListPreference(context);
        autoCache.setKey(KEY_AUTO_CACHE_CATEGORIES);
        autoCache.setPersistent(false);
        autoCache.setTitle("Кэшировать при прослушивании");
        autoCache.setDialogTitle("Кэшировать при прослушивании");
        autoCache.setSummary("Разделы, песни из которых сохраняются в кэш во время воспроизведения");
        autoCache.setEntries(new CharSequence[]{"Моя музыка", "Мои плейлисты", "Главная"});
        autoCache.setEntryValues(new CharSequence[]{"0", "1", "2"});
        autoCache.setIconSpaceReserved(false);
        screen.addPreference(autoCache);
        autoCache.setValues(parseCategories(pref.getString("pref_auto_cache_categories", Arrays.toString(new Integer[]{}))));

        // Order of the downloads list (int): 1 by title, 0 newest first.
        ListPreference sortedId = new ListPreference(context);
        sortedId.setKey(KEY_SORTED_ID);
        sortedId.setPersistent(false);
        sortedId.setTitle("Сортировка загрузок");
        sortedId.setDialogTitle("Сортировка загрузок");
        sortedId.setEntries(new CharSequence[]{"Сначала новые", "По названию"});
        sortedId.setEntryValues(new CharSequence[]{"0", "1"});
        sortedId.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
        sortedId.setIconSpaceReserved(false);
        screen.addPreference(sortedId);
        sortedId.setValue(pref.getInt("pref_sorted_id", 0) == 1 ? "1" : "0");

        // Backup of the cache lists to a text file (boolean).
        CheckBoxPreference setBackup = new CheckBoxPreference(context);
        setBackup.setKey(KEY_SET_BACKUP);
        setBackup.setPersistent(false);
        setBackup.setTitle("Резервная копия кэша");
        setBackup.setSummary("Сохранять список кэшированных песен в папку «Загрузки»");
        setBackup.setIconSpaceReserved(false);
        screen.addPreference(setBackup);
        setBackup.setChecked(pref.getBoolean("pref_is_set_backup", false));

        downloadFolder.setOnPreferenceChangeListener(this);
        autoCache.setOnPreferenceChangeListener(this);
        sortedId.setOnPreferenceChangeListener(this);
        setBackup.setOnPreferenceChangeListener(this);

        setPreferenceScreen(screen);
    }

    /**
     * "[0, 2]" gives {"0", "2"}.
     */
    private Set<String> parseCategories(String stored) {
        Set<String> values = new HashSet<>();
        if (stored == null) return values;
        for (String s : stored.replace("[", "").replace("]", "").split(",")) {
            if (!s.trim().isEmpty()) values.add(s.trim());
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();

        if (KEY_DOWNLOAD_FOLDER.equals(key)) {
            String folder = newValue.toString().trim();
            // An empty path is refused and the old folder is kept.
            if (folder.isEmpty()) return false;
            pref.edit().putString("pref_download_folder", folder).apply();
        } else if (KEY_AUTO_CACHE_CATEGORIES.equals(key)) {
            List<Integer> categories = new ArrayList<>();
            for (String s : (Set<String>) newValue) {
                categories.add(Integer.parseInt(s));
            }
            Collections.sort(categories);
            pref.edit().putString("pref_auto_cache_categories", Arrays.toString(categories.toArray(new Integer[0]))).apply();
        } else if (KEY_SORTED_ID.equals(key)) {
            pref.edit().putInt("pref_sorted_id", Integer.parseInt(newValue.toString())).apply();
        } else if (KEY_SET_BACKUP.equals(key)) {
            pref.edit().putBoolean("pref_is_set_backup", Boolean.parseBoolean(newValue.toString())).apply();
        }
        // Returning true lets the preference show the new value.
        return true;
    }
}
