/*
 * Drives MainActivity through AppHost the way a user would. Each test prepares the device and the
 * test server, then launches the app. It then clicks views, presses Back and lets simulated time
 * pass with AppHost.run or runUntil. Only after that does it assert on fragment visibility,
 * preferences, toasts or background colors. Every step that changes the screen is followed by a
 * run, so posted work and fragment transactions finish before the assertions read state.
 */
package ru.syvitro.skachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import standin.StandInServer;

/** The shell: the tabs and their back stacks, Back, the theme switch, the only-cache switch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class ShellTest {

    /**
     * After each test, the services bound during prepareDevice are unbound and their timers
     * cancelled, so nothing they post reaches the next test's fresh process.
     */
    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void tabsKeepTheirBackStacksAndBackExits() throws Exception {
        // The default config blocks plus "notification", so the server's config makes the app show
        // the notification card, for which the next lines wait up to 7000 ms.
        Set<String> blocks = new HashSet<>(StandInServer.DEFAULT_CONFIG_BLOCKS);
        blocks.add("notification");
        MainActivity activity = AppHost.startSignedIn(blocks);
        View card = activity.findViewById(R.id.section_notification);
        assertTrue(AppHost.runUntil(() -> card.getVisibility() == View.VISIBLE, 7000));
        // With the card showing, the first Back only closes the card and leaves the tabs as they
        // are.
        activity.onBackPressed();
        assertEquals(View.GONE, card.getVisibility());
        Fragment home = AppHost.fragment(activity, "Home_");
        Fragment audios = AppHost.fragment(activity, "Audios_");
        // The show_all view may appear only after Home's data arrives, so the test waits up to
        // 3000 ms before clicking it; the click opens Audios on the same tab.
        AppHost.runUntil(() -> home.requireView().findViewById(R.id.show_all) != null, 3000);
        AppHost.click(home.requireView().findViewById(R.id.show_all));
        assertTrue(audios.isVisible());
        assertFalse(home.isVisible());
        AppHost.click(activity.findViewById(R.id.search));
        assertTrue(AppHost.fragment(activity, "Search_").isVisible());
        assertFalse(audios.isVisible());
        // Returning to the home item shows Audios, not Home: the tab kept its back stack while
        // Search was shown.
        AppHost.click(activity.findViewById(R.id.home));
        assertTrue(audios.isVisible());

        View more = activity.findViewById(R.id.sec_more);
        AppHost.click(activity.findViewById(R.id.more));
        assertEquals(View.VISIBLE, more.getVisibility());
        // Back first closes the "more" panel and leaves Audios showing; only the second Back pops
        // Audios to reveal Home.
        activity.onBackPressed();
        AppHost.run(500);
        assertEquals(View.GONE, more.getVisibility());
        assertTrue(audios.isVisible());
        activity.onBackPressed();
        AppHost.run(500);
        assertTrue(home.isVisible());
        assertFalse(audios.isVisible());

        RecyclerView list = home.requireView().findViewById(R.id.rv_base);
        // After a 400 px scroll, clicking the home item while Home is already its root scrolls the
        // list back to offset 0.
        list.scrollBy(0, 400);
        AppHost.run(200);
        assertTrue(list.computeVerticalScrollOffset() > 0);
        AppHost.click(activity.findViewById(R.id.home));
        assertEquals(0, list.computeVerticalScrollOffset());

        // Parallel arrays: each row of the "more" panel at index i opens the fragment tagged
        // tags[i], and none of them leaves Home visible.
        int[] rows = {R.id.sec_downloads, R.id.sec_friends, R.id.sec_groups, R.id.sec_local};
        String[] tags = {"Downloads_", "Friends_", "Groups_", "Local_"};
        for (int i = 0; i < rows.length; i++) {
            AppHost.click(activity.findViewById(R.id.more));
            AppHost.click(activity.findViewById(rows[i]));
            assertTrue(tags[i], AppHost.fragment(activity, tags[i]).isVisible());
            assertFalse(home.isVisible());
        }

        // At a root, the first Back only shows the back-to-close toast and keeps the activity; the
        // second Back finishes it.
        activity.onBackPressed();
        AppHost.run(100);
        assertEquals(activity.getString(R.string.msj_back_to_close), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** VK off: the VK tabs are disabled and the "more" panel has no VK rows; the theme switch reopens the app light. */
    @Test
    public void themeSwitchReopensInOtherTheme() throws Exception {
        // VK mode off: no plug-in package is installed, so the VK tabs start disabled and only
        // "more" stays usable.
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        for (int id : new int[]{R.id.home, R.id.search, R.id.my_page}) assertFalse(nav.getMenu().findItem(id).isEnabled());
        assertTrue(nav.getMenu().findItem(R.id.more).isEnabled());
        AppHost.click(activity.findViewById(R.id.more));
        assertEquals(View.GONE, activity.findViewById(R.id.sec_downloads).getVisibility());
        // The dark background is 0xFF121212 before the switch; the reopened activity must show
        // 0xFAFAFA instead.
        assertEquals(0xFF121212, background(AppHost.fragment(activity, "Local_")));

        AppHost.click(activity.findViewById(R.id.toggle_theme));
        assertTrue(activity.isFinishing());
        // The toggle finishes this activity and starts another, so the test builds the new
        // activity from that intent after tearing down the old one, as the system would.
        Intent next = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop().destroy();
        MainActivity light = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppHost.run(3000);
        assertEquals(0xFFFAFAFA, background(AppHost.fragment(light, "Local_")));
        BannerAdView banner = (BannerAdView) ((ViewGroup) activity.findViewById(R.id.section_ads)).getChildAt(0);
        int loads = banner.getRequestCount();
        // Ninety seconds of simulated time pass with no change to the old banner's request count,
        // so the destroyed screen's banner makes no further requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(loads, banner.getRequestCount()); // the closed screen's banner is no longer refreshed
    }

    /** Without the storage permission the switch asks for it; granted, it turns on the only-cache mode and Home shows the cache. */
    @Test
    public void onlyCacheSwitch() throws Exception {
        AppHost.prepareDevice(true, StandInServer.DEFAULT_CONFIG_BLOCKS);
        AppHost.signedIn();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Storage is denied before launch, so the switch must ask for permission instead of
        // turning the mode on.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        MainActivity activity = AppHost.launch().get();
        Fragment home = AppHost.fragment(activity, "Home_");
        AppHost.click(activity.findViewById(R.id.more));
        AppHost.click(activity.findViewById(R.id.sw_cahce));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 1007, and the preference stays false until a result arrives.
        assertEquals(1007, request.requestCode);
        assertFalse(AppHost.prefs().getBoolean("pref_only_cache", false));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Calling onRequestPermissionsResult directly plays the user's grant; the same code 1007
        // routes it back to the switch, which then turns the mode on.
        activity.onRequestPermissionsResult(1007, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppHost.run(2000);
        assertTrue(AppHost.prefs().getBoolean("pref_only_cache", false));
        assertEquals(View.VISIBLE, home.requireView().findViewById(R.id.section_cache).getVisibility());

        AppHost.click(activity.findViewById(R.id.sw_cahce));
        AppHost.run(2000);
        assertFalse(AppHost.prefs().getBoolean("pref_only_cache", true));
        assertEquals(View.GONE, home.requireView().findViewById(R.id.section_cache).getVisibility());
        // With permission already granted, Home's own enable-cache button turns the mode back on
        // without another request.
        AppHost.click(activity.findViewById(R.id.btn_enable_cache));
        AppHost.run(2000);
        assertTrue(AppHost.prefs().getBoolean("pref_only_cache", false));
        assertEquals(View.VISIBLE, home.requireView().findViewById(R.id.section_cache).getVisibility());
    }

    /**
     * Casts to ColorDrawable, so this fails with an exception for a fragment whose root background
     * is a different kind of drawable.
     */
    private static int background(Fragment fragment) {
        return ((ColorDrawable) fragment.requireView().getBackground()).getColor();
    }
}
