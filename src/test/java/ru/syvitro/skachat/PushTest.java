/*
 * Tests push handling in FMService and the reminder alarm, with the app closed before events
 * arrive. data builds message payloads with fixed defaults, and posted polls the shadow
 * NotificationManager for a title. tap starts the activity named by a notification's content
 * intent, and shown then returns the tagged fragment only if it is visible. Each result is checked
 * by opening the notification or by reading its intent. The reminder test follows the alarm
 * through stop, start, boot and firing.
 */
package ru.syvitro.skachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

import ru.syvitro.skachat.services.FMService;
import standin.StandInServer;

/** Push messages and the 48-hour reminder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class PushTest {

    @After
    public void end() throws Exception {
        AppHost.endProcess();
    }

    /**
     * Reads key/value pairs; an odd count throws. notifTitle defaults to "T " + type, so
     * data("type", "artist") gives "T artist". notifSubtitle and backdropPath are always
     * overwritten, so callers change them on the returned map instead, as the third artist does.
     */
    static Map<String, String> data(String... kv) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        m.putIfAbsent("notifTitle", "T " + m.get("type"));
        m.put("notifSubtitle", "S");
        m.put("backdropPath", AppHost.server().baseUrl() + "/files/cover/alert48.png");
        return m;
    }

    /** The notification with that title, once the app has posted it. */
    static Notification posted(String title) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] found = new Notification[1];
        AppHost.runUntil(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) found[0] = n;
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    /** Taps the notification: the activity its intent names, started as the system does. */
    static android.app.Activity tap(Notification n) throws Exception {
        // The intent saved in the PendingIntent's shadow names the activity class, which is loaded
        // by name and built with that intent.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Activity> type = (Class<? extends android.app.Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume; the 4000 ms run lets the
        // opened screen load its content.
        android.app.Activity a = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.run(4000);
        return a;
    }

    static Fragment shown(android.app.Activity a, String tag) throws Exception {
        // Casts to MainActivity, so a notification that opens another activity fails here. A
        // fragment that is present but not visible gives null, which fails assertNotNull or
        // requireView.
        Fragment f = AppHost.fragment((MainActivity) a, tag);
        return f.isVisible() ? f : null;
    }

    @Test
    public void pushMessagesOpenTheirScreens() throws Exception {
        AppHost.prepareDevice(true, StandInServer.DEFAULT_CONFIG_BLOCKS);
        AppHost.signedIn();
        // Launched and destroyed, so each message is handled with no activity alive.
        AppHost.launch().pause().stop().destroy(); // the app closed when the messages come
        FMService service = Robolectric.buildService(FMService.class).create().get();
        service.onMessageReceived(new RemoteMessage("all", data("type", "artist", "id", "610000000002")));
        assertNotNull(shown(tap(posted("T artist")), "ArtistPage_"));
        // a second message of one type opens its own screen, not the earlier one's
        service.onMessageReceived(new RemoteMessage("all", data("type", "artist", "id", "610000000005", "notifTitle", "T artist 2")));
        View artist = shown(tap(posted("T artist 2")), "ArtistPage_").requireView();
        // The artist page loads its rows after opening; polling up to 5 s for the name shows this
        // notification opened artist 610000000005.
        assertTrue(AppHost.runUntil(() -> BrowseTest.texts(artist, R.id.title).contains("Полярная Сова"), 5000));
        service.onMessageReceived(new RemoteMessage("all", data("type", "playlist", "id", "10000", "ownerId", "-71520078", "accessHash", "")));
        // The playlist message is checked only by its intent action, without opening it.
        assertEquals("notif_playlist", shadowOf(posted("T playlist").contentIntent).getSavedIntent().getAction());
        service.onMessageReceived(new RemoteMessage("all", data("type", "album", "link", "music/album/-2000102_8102")));
        View album = shown(tap(posted("T album")), "Audios_").requireView();
        assertEquals("Harbor Lights", LibraryEditTest.rowTitles(album).get(0));
        service.onMessageReceived(new RemoteMessage("all", data("type", "audioList", "sectionId", "new_releases")));
        View list = shown(tap(posted("T audioList")), "Audios_").requireView();
        assertTrue(LibraryEditTest.rowTitles(list).size() > 0);
        service.onMessageReceived(new RemoteMessage("all", data("type", "payment", "price", "99 ₽", "priceOff", "199 ₽", "itemSku", "frogomix.main")));
        Intent purchase = shadowOf(posted("T payment").contentIntent).getSavedIntent();
        // The payment message opens DisableAdsActivity instead of MainActivity and passes the sku
        // as an extra.
        assertEquals(DisableAdsActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("frogomix.main", purchase.getStringExtra("itemSku"));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The count is taken first, so the later check shows that the two promotion-topic
        // messages, sent with the pref off, posted nothing new.
        int shown = shadowOf(nm).getAllNotifications().size();
        AppHost.prefs().edit().putBoolean("pref_is_topic_notif_enabled", false).apply();
        service.onMessageReceived(new RemoteMessage("/topics/promotion", data("type", "audioList", "sectionId", "chart")));
        service.onMessageReceived(new RemoteMessage("/topics/promotion", data("type", "artist", "id", "610000000004")));
        AppHost.run(2000);
        assertEquals(shown, shadowOf(nm).getAllNotifications().size());

        MainActivity player = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("player")).setup().get();
        AppHost.run(2000);
        assertEquals(View.VISIBLE, player.findViewById(R.id.section_player).getVisibility());

        // another artist shows its own cover, and the earlier artist's notification still opens that artist
        Map<String, String> third = data("type", "artist", "id", "620000000003", "notifTitle", "T artist 3");
        // The query changes only the cover URL; the picture's width of 80 ties it to this
        // message's URL.
        third.put("backdropPath", third.get("backdropPath") + "?s=80");
        service.onMessageReceived(new RemoteMessage("all", third));
        assertEquals(80, ((android.graphics.Bitmap) posted("T artist 3").extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        // Tapped after a newer artist message was posted, the earlier notification still opens its
        // own artist.
        View earlier = shown(tap(posted("T artist 2")), "ArtistPage_").requireView();
        assertTrue(AppHost.runUntil(() -> BrowseTest.texts(earlier, R.id.title).contains("Полярная Сова"), 5000));
        // topic notifications are still off
        service.onMessageReceived(new RemoteMessage("/topics/promotion", data("type", "artist", "id", "630000000001", "notifTitle", "T promoted")));
        // posted waits its full 5 s and returns null because nothing with that title appears.
        assertNull(posted("T promoted"));
    }

    @Test
    public void reminderAfter48Hours() throws Exception {
        // Config blocks limited to these three names, including "alert48".
        AppHost.prepareDevice(true, new java.util.LinkedHashSet<>(java.util.List.of("player", "payment", "alert48")));
        AppHost.signedIn();
        org.robolectric.android.controller.ActivityController<MainActivity> main = AppHost.launch();
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        main.pause().stop();
        // Stopping the activity schedules the reminder; its trigger time must be within a minute
        // of 48 hours from now.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 48 * 3600_000L) < 60_000);
        main.start();
        // Starting the activity again cancels the alarm.
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        // The boot broadcast schedules it again while the activity is still started.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.run(500);
        alarm = shadowOf(am).peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        AppHost.run(500);
        // Fired, then the activity destroyed, so tapping the reminder builds a fresh activity that
        // opens the "Audios_" list.
        main.pause().stop().destroy();
        View list = shown(tap(posted("Давно не виделись")), "Audios_").requireView();
        assertTrue(LibraryEditTest.rowTitles(list).size() > 0);
    }
}
