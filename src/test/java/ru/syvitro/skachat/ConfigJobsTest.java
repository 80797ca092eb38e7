/*
 * Robolectric tests for what the app shows when config blocks are enabled: the update and
 * promoted-app screens in UpdateActivity, the notification card, a poll and the start counter for
 * the review. Each test adds block names to the default set, prepares the device or signs in
 * through AppHost, launches MainActivity, and checks the views, prefs, toasts, started intents and
 * server data that follow. The static helpers are shared: one turns storage permission on or off,
 * one builds UpdateActivity from the intent MainActivity started, and one waits for the installer
 * intent.
 */
package ru.syvitro.skachat;

import static ru.syvitro.skachat.BrowseTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashSet;
import java.util.Set;

import standin.StandInServer;

/** Jobs driven by the config and push messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class ConfigJobsTest {

    /**
     * JUnit runs this after each test, passed or failed, so AppHost ends the app process every
     * time.
     */
    @After
    public void end() throws Exception {
        AppHost.endProcess();
    }

    /**
     * Returns the default config blocks plus the extras; LinkedHashSet keeps the defaults' order,
     * appends new names at the end and drops a name already present.
     */
    static Set<String> blocks(String... extra) {
        Set<String> s = new LinkedHashSet<>(StandInServer.DEFAULT_CONFIG_BLOCKS);
        for (String e : extra) s.add(e);
        return s;
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The installer intent the app hands the downloaded APK to, after the permission screen if one was asked. */
    static Intent installer() throws Exception {
        // Waits up to 10 s for a started activity with the APK MIME type, then pops it; the
        // runUntil result is ignored, so after a timeout the next started intent is returned,
        // which may be null or of another type.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        AppHost.runUntil(() -> app.peekNextStartedActivity() != null
                && "application/vnd.android.package-archive".equals(app.peekNextStartedActivity().getType()), 10000);
        return app.getNextStartedActivity();
    }

    /**
     * Grants or denies read and write external storage together on the application shadow.
     */
    static void storage(boolean granted) {
        String[] perms = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(perms);
    }

    /**
     * Pops the intent MainActivity started, checks that its action equals the block name, and
     * builds a fully set-up UpdateActivity from it.
     */
    static UpdateActivity updateScreen(MainActivity main, String action) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    @Test
    public void updateScreen() throws Exception {
        AppHost.prepareDevice(true, blocks("update"));
        // a phone's external storage holds the public folders (Robolectric keeps them apart)
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Installs a store package so the update screen offers its store button, whose label and
        // link are asserted below.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.huawei.appmarket";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        MainActivity main = AppHost.launch().get();
        UpdateActivity update = updateScreen(main, "update");
        assertEquals("• Новый плеер\n• Быстрее загрузка обложек\n• Исправлены ошибки", text(update, R.id.txt_news));
        assertEquals("AppGallery", text(update, R.id.btn_update_now_store));

        // The store button must launch the store page from the config.
        touch(update.findViewById(R.id.sec_btn_store));
        assertEquals("https://appgallery.example/app/skachat",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Denying storage first makes the default button request permissions; the test then grants
        // them and replays the result with both entries 0, which is PERMISSION_GRANTED.
        storage(false);
        touch(update.findViewById(R.id.sec_btn_default));
        ShadowActivity.PermissionsRequest asked = shadowOf(update).getLastRequestedPermission();
        storage(true);
        update.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        Intent install = installer();
        // The downloaded APK reaches the installer as a content URI on the app's provider
        // authority; afterwards the progress bar hides and the buttons return.
        assertEquals("vk.music.skachat.provider", install.getData().getAuthority());
        assertTrue(AppHost.server().getRequestLog().contains("GET /files/app.apk"));
        assertEquals(View.INVISIBLE, update.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, update.findViewById(R.id.sec_btns).getVisibility());

        // Skipping must finish the screen and leave Home_ visible in MainActivity.
        update.findViewById(R.id.btn_skip).performClick();
        AppHost.run(2000);
        assertTrue(update.isFinishing());
        assertTrue(AppHost.fragment(main, "Home_").isVisible());
    }

    /** A failed download gives the buttons back with a message, so the user can try again. */
    @Test
    public void failedUpdateDownload() throws Exception {
        AppHost.prepareDevice(true, blocks("update"));
        Intent intent = shadowOf(AppHost.launch().get()).getNextStartedActivity();
        // Points the launched update intent at a missing file, so the download fails.
        intent.putExtra("defaultUrl", AppHost.server().baseUrl() + "/files/none.apk");
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        touch(update.findViewById(R.id.sec_btn_default));
        AppHost.run(2000);
        assertEquals(View.INVISIBLE, update.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, update.findViewById(R.id.sec_btns).getVisibility());
        assertEquals(update.getString(R.string.msj_download_error), ShadowToast.getTextOfLatestToast());
    }

    /** An entry whose link is a store page, not a package: once storage is allowed the page opens, nothing is downloaded. */
    @Test
    public void storePageAfterPermission() throws Exception {
        AppHost.prepareDevice(true, blocks("update"));
        Intent intent = shadowOf(AppHost.launch().get()).getNextStartedActivity();
        // defaultIsApk false marks the link as a page; with storage denied, the tap asks for
        // permission first.
        intent.putExtra("defaultIsApk", false).putExtra("defaultUrl", "https://appgallery.example/app/skachat");
        storage(false);
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        touch(update.findViewById(R.id.sec_btn_default));
        ShadowActivity.PermissionsRequest asked = shadowOf(update).getLastRequestedPermission();
        storage(true);
        update.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        AppHost.run(2000);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The null check makes a missing intent fail as an assertion rather than a
        // NullPointerException.
        assertEquals("https://appgallery.example/app/skachat", page == null ? null : page.getDataString());
    }

    @Test
    public void promotedApp() throws Exception {
        AppHost.prepareDevice(true, blocks("chameleon"));
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The chameleon block opens the same UpdateActivity with its own title, icon and news;
        // storage is not denied, so its default button goes straight to the download.
        UpdateActivity promo = updateScreen(AppHost.launch().get(), "chameleon");
        assertEquals("Радиоволна", text(promo, R.id.page_title));
        assertEquals("• Радиостанции без рекламы и с записью эфира", text(promo, R.id.txt_news));
        assertEquals(View.VISIBLE, promo.findViewById(R.id.icon).getVisibility());
        touch(promo.findViewById(R.id.sec_btn_default));
        Intent install = installer();
        // The installer intent's URI path must end in the promoted APK's file name.
        assertTrue(install.getData().getPath().endsWith("radiovolna.apk"));
    }

    @Test
    public void notificationCard() throws Exception {
        AppHost.prepareDevice(true, blocks("notification"));
        MainActivity main = AppHost.launch().get();
        View card = main.findViewById(R.id.section_notification);
        // The card starts gone and appears only after 6 s of looper time; closing hides it for
        // this launch.
        assertEquals(View.GONE, card.getVisibility());
        AppHost.run(6000);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Новости приложения", text(main, R.id.txt_notification_title));
        AppHost.click(main.findViewById(R.id.btn_close_notification));
        assertEquals(View.GONE, card.getVisibility());

        main = AppHost.launch().get();
        AppHost.run(6000);
        // Don't-show hides the card, and the next launch confirms it stays hidden.
        touch(main.findViewById(R.id.sec_btn_dont_show));
        assertEquals(View.GONE, main.findViewById(R.id.section_notification).getVisibility());

        main = AppHost.launch().get();
        AppHost.run(6000);
        assertEquals(View.GONE, main.findViewById(R.id.section_notification).getVisibility());

        // Overwriting the stored message with another value makes the card show again despite
        // don't-show; OK then hides it.
        AppHost.prefs().edit().putString("pref_notification_message", "старый текст").apply();
        main = AppHost.launch().get();
        AppHost.run(6000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.section_notification).getVisibility());
        touch(main.findViewById(R.id.sec_btn_ok));
        assertEquals(View.GONE, main.findViewById(R.id.section_notification).getVisibility());
    }

    @Test
    public void pollAndVote() throws Exception {
        StandInServer server = AppHost.server();
        MainActivity main = AppHost.startSignedIn(blocks("poll"));
        // With the poll block, the vote entry shows on sign-in and opening it lists four answers.
        assertEquals(View.VISIBLE, main.findViewById(R.id.sec_vote).getVisibility());
        touch(main.findViewById(R.id.sec_vote));
        AppHost.run(1000);
        RecyclerView answers = main.findViewById(R.id.rv_votes);
        assertEquals(View.VISIBLE, main.findViewById(R.id.sec_poll).getVisibility());
        assertEquals(4, answers.getChildCount());
        int before = server.getPollVotes().get(2);
        // Clicking the child at index 1 must add one server vote under key 2, then hide the poll
        // and toast success.
        AppHost.click(answers.getChildAt(1));
        AppHost.run(1000);
        assertEquals(before + 1, (int) server.getPollVotes().get(2));
        assertEquals(View.GONE, main.findViewById(R.id.sec_poll).getVisibility());
        assertEquals(main.getString(R.string.msj_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewAskedOnFifthStart() throws Exception {
        AppHost.prepareDevice(true, blocks("playReview"));
        // Starting with the enter count at 5 must raise it to 6 and still land on Home_ with the
        // review block enabled.
        AppHost.prefs().edit().putInt("pref_enter_count", 5).apply();
        MainActivity main = AppHost.launch().get();
        assertEquals(6, AppHost.prefs().getInt("pref_enter_count", 0));
        assertTrue(AppHost.fragment(main, "Home_").isVisible());
    }
}
