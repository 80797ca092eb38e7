/*
 * Tests the settings screen reached from the "more" tab. openSettings shows it, open taps a row,
 * and each sub-screen's rows are then clicked and checked through prefs, started intents or
 * dialogs. back returns through the arrow. open and back assert the screen's layout rules at every
 * step: the list is INVISIBLE and the title changes while a sub-screen is up, and afterward the
 * list and title return and the content container is empty. A separate test reaches the same end
 * through the system back key.
 */
package ru.syvitro.skachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Settings: the version line, the sub-screens opened over the list with their titles, back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class SettingsTest {

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void subScreensOpenOverTheListAndWork() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        Fragment settings = openSettings(activity);
        View view = settings.requireView();
        // The version line is the app name followed by " v2.0.9".
        assertEquals(activity.getString(R.string.app_name) + " v2.0.9", text(view, R.id.txt_version));

        PreferenceFragmentCompat vk = open(activity, view, R.id.vk_settings, "VKSettings_", R.string.txt_vk);
        // The download folder row is visible for a signed-in, VK-on start.
        assertTrue(vk.findPreference("download_folder").isVisible());
        back(view);

        PreferenceFragmentCompat audio = open(activity, view, R.id.audio_settings, "AudioSettings_", R.string.txt_audio);
        clickRow(audio, "auto_scan");
        // The true default means the check fails unless the click wrote false.
        assertFalse(AppHost.prefs().getBoolean("pref_auto_scan", true));
        back(view);

        PreferenceFragmentCompat notification = open(activity, view, R.id.notification, "NotificationSettings_", R.string.txt_notification);
        clickRow(notification, "promotion_status");
        assertFalse(AppHost.prefs().getBoolean("pref_is_topic_notif_enabled", true));
        back(view);

        PreferenceFragmentCompat permission = open(activity, view, R.id.permission, "PermissionSettings_", R.string.txt_permission);
        // The storage row is disabled rather than hidden.
        assertFalse(permission.findPreference("storage_permission").isEnabled());
        clickRow(permission, "update_permission");
        // The update row starts Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, read from the
        // activity's next started intent.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        clickRow(permission, "gpdr_permission");
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the consent dialog's positive button stores pref_gdpr_consent as true.
        AppHost.click(consent.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppHost.prefs().getBoolean("pref_gdpr_consent", false));
        back(view);
    }

    @Test
    public void vkRowHiddenWhenVkOff() throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        MainActivity activity = AppHost.launch().get();
        // Launched on a VK-off device without signing in, so the VK row is GONE, taking no space.
        assertEquals(View.GONE, openSettings(activity).requireView().findViewById(R.id.vk_settings).getVisibility());
    }

    /** The phone's back key instead of the arrow: once the sub-screen is popped, the list and its title come back. */
    @Test
    public void systemBackBringsTheListBack() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        View view = openSettings(activity).requireView();
        open(activity, view, R.id.audio_settings, "AudioSettings_", R.string.txt_audio);
        for (int i = 0; i < 3; i++) activity.onBackPressed(); // to the feed, "press again to close", the sub-screen popped
        AppHost.run(1000);
        // Settings is reached again, and its content container holds no sub-screen.
        assertEquals(0, ((ViewGroup) openSettings(activity).requireView().findViewById(R.id.content)).getChildCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.list).getVisibility());
        assertEquals(activity.getString(R.string.txt_settings), text(view, R.id.title));
    }

    private static Fragment openSettings(MainActivity activity) throws Exception {
        // The settings entry sits behind the "more" tab, so both clicks are needed.
        AppHost.click(activity.findViewById(R.id.more));
        AppHost.click(activity.findViewById(R.id.sec_settings));
        Fragment settings = AppHost.fragment(activity, "Settings_");
        assertTrue(settings.isVisible());
        return settings;
    }

    /** Taps the settings row; the sub-screen comes over the hidden list under its title, its rows readable. */
    private static PreferenceFragmentCompat open(MainActivity activity, View settings, int row, String tag, int title) throws Exception {
        AppHost.click(settings.findViewById(row));
        PreferenceFragmentCompat screen = AppHost.fragment(activity, tag);
        assertTrue(screen.isVisible());
        // INVISIBLE, not GONE: the list stays in the layout under the sub-screen.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.list).getVisibility());
        assertEquals(activity.getString(title), text(settings, R.id.title));
        // The first row's title text is opaque white.
        assertEquals(0xFFFFFFFF, ((TextView) screen.getListView().getChildAt(0).findViewById(android.R.id.title)).getCurrentTextColor());
        return screen;
    }

    /** The back arrow: the sub-screen goes, the list and its title come back. */
    private static void back(View settings) throws Exception {
        AppHost.click(settings.findViewById(R.id.ic_settings_back));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.list).getVisibility());
        assertEquals(settings.getContext().getString(R.string.txt_settings), text(settings, R.id.title));
        assertEquals(0, ((ViewGroup) settings.findViewById(R.id.content)).getChildCount());
    }

    /** Taps the list row showing that preference's title. */
    private static void clickRow(PreferenceFragmentCompat screen, String key) throws Exception {
        // Only rows currently laid out as list children are searched; a row scrolled out of view
        // throws AssertionError.
        String title = screen.findPreference(key).getTitle().toString();
        ViewGroup list = screen.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AccountTest.texts(list.getChildAt(i)).contains(title)) {
                AppHost.click(list.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(View view, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
