/*
 * Drives the app's VK account flows end to end under Robolectric: each test prepares a device
 * through AppHost, launches MainActivity and acts on its screens while the local StandInServer
 * answers the app's requests. signIn plays the browser's part for the sign-in dialog's WebView,
 * using browse to carry cookies in CookieManager from one request to the next, and hands the final
 * redirect to the app's own WebViewClient. The cookie refresh tests read Helper's private browser
 * field by reflection to get the WebView the app opens and drive it the same way. Checks read the
 * default SharedPreferences, the server's request log and the visible text collected by texts.
 */
package ru.syvitro.skachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.holder.PlaylistHolder;
import standin.StandInServer;

/** The VK account: sign in through the dialog's WebView, the user card, sign out, expired cookies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class AccountTest {

    /**
     * After each test AppHost cancels the services' timers and unbinds them, so a tick from this
     * test cannot post into the next test's main looper.
     */
    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    /**
     * A full sign-in with the server's known account. The dialog must close, the prefs must hold
     * the server's user id, a token and a cookie string with remixsid, audio.getCount must reach
     * the server, and the sign-in buttons of both Home_ and UserPage_ must hide.
     */
    @Test
    public void signInShowsFeed() throws Exception {
        // VK mode with no account prefs written, so the app starts signed out and shows btn_login.
        AppHost.prepareDevice(true, StandInServer.DEFAULT_CONFIG_BLOCKS);
        MainActivity activity = AppHost.launch().windowFocusChanged(true).get();
        Fragment home = AppHost.fragment(activity, "Home_");
        View login = home.requireView().findViewById(R.id.btn_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        AppHost.click(login);
        StandInServer server = AppHost.server();
        // The login click opens a MaterialDialog, and getLatestDialog returns it so signIn can
        // reach the WebView inside it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        signIn(dialog, server.getSignedInLogin(), server.getSignedInPassword());
        assertFalse(dialog.isShowing());
        // The 2000 ms of simulated time let the requests the app sends after sign-in answer before
        // the prefs and views are read.
        AppHost.run(2000);
        assertEquals(String.valueOf(server.getSignedInUserId()), AppHost.prefs().getString("pref_vk_user_id", null));
        assertNotNull(AppHost.prefs().getString("pref_vk_user_token", null));
        assertTrue(AppHost.prefs().getString("pref_vk_user_cookies", "").contains("remixsid="));
        assertTrue(server.getRequestLog().toString().contains("audio.getCount"));
        assertEquals(View.GONE, login.getVisibility());
        assertEquals(View.GONE, AppHost.fragment(activity, "UserPage_").requireView().findViewById(R.id.btn_login).getVisibility());
        String shown = texts(home.requireView());
        // The whole visible text is the assertion message, so a failure prints what the screen
        // showed.
        assertTrue(shown, shown.contains(activity.getString(R.string.txt_my_music)) && shown.contains(" • "));
    }

    /** A refusal closes the dialog and stores nothing; a user with no audios is a test user: "open with" instead of playback. */
    @Test
    public void signInRefusedThenTestUser() throws Exception {
        AppHost.prepareDevice(true, StandInServer.DEFAULT_CONFIG_BLOCKS);
        MainActivity activity = AppHost.launch().windowFocusChanged(true).get();
        Fragment home = AppHost.fragment(activity, "Home_");
        AppHost.click(home.requireView().findViewById(R.id.btn_login));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null login makes signIn follow the page's deny link instead of posting the form.
        signIn(dialog, null, null);
        assertFalse(dialog.isShowing());
        AppHost.run(1000);
        // A refused sign-in leaves pref_vk_user_id absent, so the default null comes back.
        assertNull(AppHost.prefs().getString("pref_vk_user_id", null));
        assertEquals(View.VISIBLE, home.requireView().findViewById(R.id.btn_login).getVisibility());

        AppHost.click(home.requireView().findViewById(R.id.btn_login));
        // The second attempt uses the same button, with an account other than the server's
        // signed-in one.
        signIn(ShadowDialog.getLatestDialog(), "timur.p@example.org", "Pusto123");
        AppHost.run(2000);
        assertTrue(AppHost.prefs().getBoolean("pref_is_test_login", false));
        // A tap on the track row must open the open-with dialog and start no playback, so the
        // queue has no playing item.
        AppHost.click(home.requireView().findViewById(R.id.audio_root));
        Dialog openWith = ShadowDialog.getLatestDialog();
        assertTrue(openWith.isShowing());
        assertNotNull(openWith.findViewById(R.id.open_with_yt));
        assertNull(PlaylistHolder.getInstance().getItemPlaying());
    }

    /** Opening the "more" panel fills the user card from users.get; signing out empties the account and brings back the sign-in button. */
    @Test
    public void userCardThenSignOut() throws Exception {
        // startSignedIn writes the account prefs before the launch, so the app starts already
        // signed in.
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        StandInServer server = AppHost.server();
        View more = activity.findViewById(R.id.sec_more);
        // Opening the "more" panel is what makes the app send users.get.
        AppHost.click(activity.findViewById(R.id.more));
        AppHost.run(1000);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertTrue(server.getRequestLog().toString().contains("users.get"));
        assertEquals("Андрей Соколов", ((TextView) more.findViewById(R.id.title)).getText().toString());
        assertEquals(String.valueOf(server.getSignedInUserId()), ((TextView) more.findViewById(R.id.id)).getText().toString());
        assertEquals(View.GONE, more.findViewById(R.id.btn_login).getVisibility());
        String photo = AppHost.prefs().getString("pref_photo_200", "");
        // The path of the stored photo URL must appear in the request log, which shows the avatar
        // was fetched from the server. The message prints both on failure.
        assertTrue(photo + server.getRequestLog(), server.getRequestLog().toString().contains(new URL(photo).getPath()));

        AppHost.click(more.findViewById(R.id.section_user));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the confirmation is the sign-out.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(1000);
        for (String key : new String[]{"pref_vk_user_id", "pref_vk_user_token", "pref_vk_user_cookies", "pref_name"}) {
            // contains fails while a key exists at all, so each key must be removed, not just
            // emptied.
            assertFalse(key, AppHost.prefs().contains(key));
        }
        for (String tag : new String[]{"Home_", "UserPage_"}) {
            assertEquals(View.VISIBLE, AppHost.fragment(activity, tag).requireView().findViewById(R.id.btn_login).getVisibility());
        }
        AppHost.click(activity.findViewById(R.id.more));
        assertEquals(View.VISIBLE, more.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.section_user).getVisibility());
    }

    /** The web session expired: the screen refreshes the cookies through al_im.php, as a WebView would, and loads again. */
    @Test
    public void expiredCookiesRefreshed() throws Exception {
        AppHost.prepareDevice(true, StandInServer.DEFAULT_CONFIG_BLOCKS);
        AppHost.signedIn();
        StandInServer server = AppHost.server();
        String old = AppHost.prefs().getString("pref_vk_user_cookies", null);
        // The stored "name=value; name=value" string is split into pairs and each is set for the
        // server's /vk.com/ path, so that browse sends them as a WebView holding the old session
        // would.
        for (String cookie : old.split("; ")) CookieManager.getInstance().setCookie(server.baseUrl() + "/vk.com/", cookie);
        server.expireWebSessions();
        MainActivity activity = AppHost.launch().get();
        Field field = Helper.class.getDeclaredField("browser");
        field.setAccessible(true);
        // The field is polled for up to 3000 ms until the app has opened its refresh WebView.
        assertTrue(AppHost.runUntil(() -> {
            try {
                return field.get(Helper.getInstance()) != null;
            } catch (IllegalAccessException e) {
                // BooleanSupplier cannot throw a checked exception, so the reflection failure is
                // wrapped.
                throw new IllegalStateException(e);
            }
        }, 3000));
        WebView web = (WebView) field.get(Helper.getInstance());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // browse sends the old cookies to the URL the app loaded and returns the redirect without
        // following it. The app's client sees the redirect, fetching it stores the new Set-Cookie
        // values in CookieManager, and onPageFinished tells the app the page is done.
        String redirect = browse(shadowOf(web).getLastLoadedUrl(), null);
        client.shouldOverrideUrlLoading(web, redirect);
        browse(redirect, null);
        client.onPageFinished(web, redirect);
        AppHost.run(3000);
        // With old as the default, a missing key fails the check too, since getString would then
        // return old.
        assertNotEquals(old, AppHost.prefs().getString("pref_vk_user_cookies", old));
        String shown = texts(AppHost.fragment(activity, "Home_").requireView());
        assertTrue(shown, shown.contains(activity.getString(R.string.txt_my_music)));
        // a second refresh within eight seconds of the first keeps its WebView past the first one's timeout
        Helper.getInstance().refreshCookie(result -> { });
        // The WebView the second refresh put in the field, compared after the first one's timeout
        // has passed.
        web = (WebView) field.get(Helper.getInstance());
        AppHost.run(5500);
        assertEquals(web, field.get(Helper.getInstance()));
    }

    /** A web session that the server keeps refusing after a good refresh: my music and my playlists refresh the cookies once, then stop. */
    @Test
    public void myPageRefreshesCookiesOnce() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        StandInServer server = AppHost.server();
        // Same seeding of CookieManager from the stored cookie string as in
        // expiredCookiesRefreshed.
        for (String cookie : AppHost.prefs().getString("pref_vk_user_cookies", null).split("; ")) CookieManager.getInstance().setCookie(server.baseUrl() + "/vk.com/", cookie);
        server.expireWebSessions();
        // Opening my page loads my music on the first tab, which meets the refused session and
        // starts a refresh.
        AppHost.click(activity.findViewById(R.id.my_page));
        for (int tab = 0; tab < 2; tab++) {
            if (tab == 1) { // my playlists, pulled to refresh
                Fragment page = AppHost.fragment(activity, "UserPage_");
                ((com.google.android.material.tabs.TabLayout) page.requireView().findViewById(R.id.tab_layout)).getTabAt(1).select();
                AppHost.run(1000);
                // onRefresh is called on the child fragment directly, as a pull-to-refresh gesture
                // would call it.
                BrowseTest.child(page, ru.syvitro.skachat.ui.sections.UserPlaylist_.class).onRefresh();
            }
            assertTrue(AppHost.runUntil(() -> ReflectionHelpers.getField(Helper.getInstance(), "browser") != null, 3000));
            WebView web = ReflectionHelpers.getField(Helper.getInstance(), "browser");
            String redirect = browse(shadowOf(web).getLastLoadedUrl(), null);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
            browse(redirect, null);
            server.expireWebSessions(); // the request repeated after the refresh is refused too
            // runUntil returns true only if, within 5000 ms, a WebView other than web appears in
            // the field, that is a second refresh. The assertFalse requires each tab to refresh
            // once and then stop.
            assertFalse(AppHost.runUntil(() -> {
                Object browser = ReflectionHelpers.getField(Helper.getInstance(), "browser");
                return browser != null && browser != web;
            }, 5000));
        }
    }

    /** The dialog's WebView, driven as a browser: the sign-in page, the form sent, the redirect handed to the app's client. */
    static void signIn(Dialog dialog, String login, String password) throws Exception {
        // The dialog is a MaterialDialog, and its custom view holds web_view.
        WebView web = ((MaterialDialog) dialog).getCustomView().findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        // The sign-in page is fetched first so its cookies are stored; then onPageFinished lets
        // the app's client react to the loaded page.
        String page = browse(url, null);
        client.onPageFinished(web, url);
        // The deny link's href when refusing, else the form's action, taken from the raw HTML.
        Matcher m = Pattern.compile(login == null ? "href=\"([^\"]*deny[^\"]*)\"" : "action=\"([^\"]*)\"").matcher(page);
        assertTrue(m.find());
        // The attribute came from HTML, so &amp; is unescaped. A relative target is resolved
        // against the page URL.
        String next = new URL(new URL(url), m.group(1).replace("&amp;", "&")).toString();
        // The deny link is a GET and the form a POST with URL-encoded email and pass. The result
        // is the Location of the reply when there is one.
        String redirect = login == null ? browse(next, null)
                : browse(next, "email=" + URLEncoder.encode(login, "UTF-8") + "&pass=" + URLEncoder.encode(password, "UTF-8"));
        client.shouldOverrideUrlLoading(web, redirect);
        // 100 ms of simulated time let the client's work after the redirect reach the main looper.
        AppHost.run(100);
    }

    /**
     * One WebView request: the cookies CookieManager holds for the URL are sent, the ones the server sets are stored
     * for it; a redirect is not followed: its URL is returned, else the page.
     */
    static String browse(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Without this, HttpURLConnection would follow the redirect itself, and the redirect URL
        // the app's client must see would be lost.
        c.setInstanceFollowRedirects(false);
        String cookie = CookieManager.getInstance().getCookie(url);
        // getCookie gives null when nothing is stored for the URL; in that case no Cookie header
        // is sent.
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (form != null) {
            // setDoOutput makes HttpURLConnection send a POST with the form as its body.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the header fields performs the request. Every Set-Cookie value is stored for
        // this URL; the status line's null key never matches.
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(h.getKey())) for (String v : h.getValue()) CookieManager.getInstance().setCookie(url, v);
        }
        String location = c.getHeaderField("Location");
        // A relative Location is resolved against the request URL, so the caller always gets an
        // absolute URL.
        if (location != null) return new URL(new URL(url), location).toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        return body.toString(StandardCharsets.UTF_8);
    }

    /** Every text shown under the view. */
    static String texts(View view) {
        // GONE and INVISIBLE views, and everything under them, add nothing.
        if (view.getVisibility() != View.VISIBLE) return "";
        // A TextView, EditText and Button among them, ends the descent; each text is followed by a
        // newline.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
