/*
 * Turns Firebase data messages into tappable notifications that open an artist, playlist, album,
 * section or payment screen. onMessageReceived drops a message when Helper.isVkEnable is false, or
 * when it comes from the promotion topic and topic notifications are off, then copies the payload
 * into instance fields by its type. loadCover fetches backdropPath on a background thread and
 * hands off to the main looper, where showNotification builds the notification and setIntent
 * attaches the launch intent. Only the type string is passed between these steps, so every other
 * value travels through shared fields, which keep their old values until a later message of a type
 * that sets them.
 */
package ru.syvitro.skachat.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import ru.syvitro.skachat.DisableAdsActivity;
import ru.syvitro.skachat.MainActivity;
import ru.syvitro.skachat.R;
import ru.syvitro.skachat.dao.AudioArtist;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.dao.SectionAudio;
import ru.syvitro.skachat.helper.Helper;

public class FMService extends FirebaseMessagingService {
    /**
     * Created with high importance on API 26 and later in showNotification.
     */
    private static final String CHANNEL_ID = "show_notif";
    private static final CharSequence CHANNEL_NAME = "showw";
    private static final String TAG = "FMService";
    /**
     * Also the source of the notification id and the PendingIntent request code: its first five
     * characters are parsed as an int.
     */
    private String notifIdStr;
    private String notifTitle;
    private String notifSubtitle;
    private String backdropPath;
    private String link;
    private Bitmap largeBitmap;
    /**
     * Filled on the executor thread and read in the main-thread post that follows.
     */
    private List<Bitmap> covers = new ArrayList<>();
    private NotificationCompat.Builder builder;
    private NotificationManagerCompat notificationManager;
    private String ownerId;
    private String accessHash;
    private String sectionId;
    private Bitmap smallBitmap;
    private String price;
    private String priceOff;
    private String itemSku;

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Nothing is shown at all unless the helper's check passes.
        if (!Helper.isVkEnable(FMService.this)) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Messages sent to the "promotion" topic (their sender reads "/topics/promotion") are
        // dropped when the user turned topic notifications off. The setting defaults to on.
        if (remoteMessage.getFrom().equals("/topics/promotion") && !prefs.getBoolean("pref_is_topic_notif_enabled", true)) {
            return;
        }
        // Only data payloads are handled; a message carrying only a notification payload produces
        // nothing here.
        if (remoteMessage.getData().size() > 0) {
            try {
                // A missing key makes getString throw, and the empty catch below swallows it, so
                // such a message silently shows nothing; a type not listed also shows nothing.
                JSONObject data = new JSONObject(remoteMessage.getData());
                String type = data.getString("type");

                if (type.equals("artist")) {
                    // The artist id doubles as the notification id, so it needs at least five
                    // characters.
                    notifIdStr = data.getString("id");
                    notifTitle = data.getString("notifTitle");
                    notifSubtitle = data.getString("notifSubtitle");
                    backdropPath = data.getString("backdropPath");
                    loadCover("artist");
                } else if (type.equals("playlist")) {
                    notifIdStr = data.getString("id");
                    notifTitle = data.getString("notifTitle");
                    notifSubtitle = data.getString("notifSubtitle");
                    backdropPath = data.getString("backdropPath");
                    ownerId = data.getString("ownerId");
                    accessHash = data.getString("accessHash");
                    loadCover("playlist");
                } else if (type.equals("album")) {
                    // Fixed id whose first five characters "-0999" parse to -999, the same id the
                    // payment branch gets from "-0999999998", so one of these notifications
                    // replaces the other.
                    notifIdStr = "-0999999999";
                    notifTitle = data.getString("notifTitle");
                    notifSubtitle = data.getString("notifSubtitle");
                    backdropPath = data.getString("backdropPath");
                    link = data.getString("link");
                    loadCover("album");
                } else if (type.equals("audioList")) {
                    // Its first five characters, "-0111", give notification id -111.
                    notifIdStr = "-01111111111";
                    notifTitle = data.getString("notifTitle");
                    notifSubtitle = data.getString("notifSubtitle");
                    backdropPath = data.getString("backdropPath");
                    sectionId = data.getString("sectionId");
                    loadCover("audioList");
                } else if (type.equals("payment")) {
                    // Payment offers are skipped entirely when Helper.isAmk reports true.
                    if (Helper.isAmk(getApplicationContext())) return;
                    notifIdStr = "-0999999998";
                    notifTitle = data.getString("notifTitle");
                    notifSubtitle = data.getString("notifSubtitle");
                    backdropPath = data.getString("backdropPath");
                    price = data.getString("price");
                    priceOff = data.getString("priceOff");
                    itemSku = data.getString("itemSku");
                    loadCover("payment");
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Downloads the cover off the main thread, then builds the notification on the main looper.
     * covers is cleared for each message, so largeBitmap is this message's cover, or null when it
     * could not be loaded.
     */
    private void loadCover(String type) {
        // A new single-thread executor is made for each message.
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here
            covers.clear();

            try {
                URL url = new URL(this.backdropPath);
                // decodeStream returns null for data it cannot decode, leaving a null entry, so
                // largeBitmap ends up null and the notification has no picture.
                covers.add(BitmapFactory.decodeStream(((URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection())).getInputStream()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The notification is built on the main thread, after the cover has been fetched or
            // has failed.
            handler.post(() -> {
                //UI Thread work here
                largeBitmap = null;
                if (covers.size() > 0) {
                    largeBitmap = covers.get(0);
                    Log.e(TAG, "largeBitmap set: " + 1);
                }
                showNotification(type);
            });
        });
    }

    private void showNotification(String type) {
        builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        setIntent(type);
        // The second setContentTitle replaces the app name, so notifTitle is what shows.
        builder.setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                .setContentTitle(notifTitle)
                .setContentText(notifSubtitle)
                .setOngoing(false)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setSmallIcon(R.drawable.ic_notification_white)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColorized(true);

        // smallBitmap takes precedence over largeBitmap, both as the large icon and, because its
        // style is set last, as the big picture.
        if (smallBitmap != null) {
            builder.setLargeIcon(this.smallBitmap);
        } else {
            if (largeBitmap != null) {
                builder.setLargeIcon(this.largeBitmap);
            }
        }
        if (largeBitmap != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(this.largeBitmap));
        }
        if (smallBitmap != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(this.smallBitmap));
        }
        // An id "123456789" gives 12345; an id with fewer than five characters makes substring
        // throw.
        int notifId = Integer.parseInt(notifIdStr.substring(0, 5));

        notificationManager = NotificationManagerCompat.from(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notifChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notifChannel);
        }
        // Posting with an id already in use replaces that earlier notification instead of adding
        // another.
        notificationManager.notify(notifId, builder.build());
    }

    private int generateNotifId(String id, String language) {
        String stringLan = "300";
        switch (language) {
            case "en":
                stringLan = "100";
                break;
            case "ru":
                stringLan = "200";
                break;
        }

        int mainId = 0;
        try {
            mainId = Integer.parseInt(id.replace("tt", ""));
            if (mainId > 100000) {
                mainId = mainId / 100;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Integer.parseInt(mainId + stringLan);
    }

    private void setIntent(String type) {
        // Every branch starts a fresh task (NEW_TASK with CLEAR_TASK) and sets an action string
        // naming its case.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);

        if (type.equals("artist")) {
            // The artist is built from the id alone.
            AudioArtist artist = new AudioArtist(this.notifIdStr);
            intent.setAction("notif_artist");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("artistAudio", artist);
        } else if (type.equals("playlist")) {
            // Type 1 plus the message's id, owner and access hash are all this playlist carries.
            Playlist coverPlaylist = new Playlist();
            coverPlaylist.setType(1);
            coverPlaylist.setId(notifIdStr);
            coverPlaylist.setOwnerId(ownerId);
            coverPlaylist.setAccessHash(accessHash);

            intent.setAction("notif_playlist");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("tag", "HomePlaylist_");
            intent.putExtra("playlist", coverPlaylist);
        } else if (type.equals("album")) {
            // Albums reuse the playlist action and extras; the playlist carries the fixed id and
            // the link instead of an owner and hash.
            Playlist coverPlaylist = new Playlist();
            coverPlaylist.setType(1);
            coverPlaylist.setId(notifIdStr);
            coverPlaylist.setLink(link);

            intent.setAction("notif_playlist");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("tag", "HomePlaylist_");
            intent.putExtra("playlist", coverPlaylist);
        } else if (type.equals("audioList")) {
            // Only type 1 and the section id are set.
            SectionAudio sectionAudio = new SectionAudio();
            sectionAudio.setType(1);
            sectionAudio.setSectionId(sectionId);
            intent.setAction("notif_section_audio");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("tag", "tag");
            intent.putExtra("sectionAudio", sectionAudio);
        } else if (type.equals("payment")) {
            // Payment swaps in an intent for DisableAdsActivity and passes the texts and price
            // fields as extras.
            intent = new Intent(getApplicationContext(), DisableAdsActivity.class);
            intent.setAction("notif_payment");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("title", notifTitle);
            intent.putExtra("subtitle", notifSubtitle);
            intent.putExtra("price", price);
            intent.putExtra("priceOff", priceOff);
            intent.putExtra("itemSku", itemSku);
        }

        // The request code is the notification id, so each notification keeps its own pending
        // intent. FLAG_UPDATE_CURRENT writes these extras into the one of a replaced notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), Integer.parseInt(notifIdStr.substring(0, 5)), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT: PendingIntent.FLAG_UPDATE_CURRENT);//Intent - which activity opens
        builder.setContentIntent(pendingIntent);
    }
}
