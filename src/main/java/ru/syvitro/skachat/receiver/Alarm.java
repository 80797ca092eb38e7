/*
 * Schedules a one-shot alarm two days ahead when the device finishes booting. When that alarm's
 * broadcast arrives, it downloads an image from a URL kept in shared preferences and posts a
 * notification whose title, text and tap target also come from preferences. setAlarm and
 * cancelAlarm build the same broadcast intent, so cancel can find the PendingIntent that set
 * created. The download runs on a background task. showNotification then runs with the bitmap or
 * null, creates the shared builder, and has setIntent attach the tap intent to it.
 */
package ru.syvitro.skachat.receiver;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import ru.syvitro.skachat.CustomAsyncTask;
import ru.syvitro.skachat.MainActivity;
import ru.syvitro.skachat.R;
import ru.syvitro.skachat.dao.SectionAudio;
import ru.syvitro.skachat.helper.Helper;

public class Alarm extends BroadcastReceiver {

    /**
     * Shared between showNotification and setIntent; each alert replaces it with a new builder.
     */
    private NotificationCompat.Builder builder;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Every action is ignored while Helper.isVkEnable returns false, including the boot
        // broadcast, so no alarm is scheduled in that case.
        if (!Helper.isVkEnable(context)) return;

        if (intent.getAction() != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            setAlarm(context);

        } else if (intent.getAction() != null && intent.getAction().equals("alarmm")) {
            // A partial wake lock keeps the CPU running around the call to loadCover, which only
            // starts the background task.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wakeLock.acquire();

            loadCover(context);

            wakeLock.release();
        }
    }

    /**
     * RTC alarms follow wall-clock time and do not wake a sleeping device. The delay
     * 1000*60*60*24*2 is 172,800,000 ms, two days, which still fits in an int before it is added
     * to the current time.
     */
    public void setAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, Alarm.class);
        i.setAction("alarmm");
        // Request code 0 and the action alarmm identify this PendingIntent; on API 23 and above it
        // is immutable, and below that it updates any existing one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC, System.currentTimeMillis()+1000*60*60*24*2, pi);
    }

    public void cancelAlarm(Context context) {
        // Must match setAlarm's intent in component, action and request code, because
        // AlarmManager.cancel only removes alarms whose PendingIntent matches.
        Intent intent = new Intent(context, Alarm.class);
        intent.setAction("alarmm");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    private void loadCover(Context context) {
        new CustomAsyncTask() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground() {

                List<Bitmap> bitmaps = new ArrayList<>();

                // Any failure to parse the stored URL, connect or read is caught and leaves the
                // list empty, so the notification is still posted without an image.
                try {
                    String coverPath = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_alert_backdropPath", "");
                    URL coverUrl = new URL(coverPath);
                    URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(coverUrl.openConnection());

                    InputStream inputStream = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode; that null goes into the
                    // list and is handled by the null checks in showNotification.
                    Bitmap cover = BitmapFactory.decodeStream(inputStream);
                    bitmaps.add(cover);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                return bitmaps;
            }

            @Override
            protected void onPostExecute(Object result) {

                List<Bitmap> bitmaps = (List<Bitmap>) result;

                Bitmap bitmap = null;
                // With at least one element the first bitmap is used; an empty list gives null.
                if (bitmaps.size() > 0) bitmap = bitmaps.get(0);
                showNotification(context, bitmap);

            }
        }.executeOnThreadPool();
    }

    private void showNotification(Context context, Bitmap bitmap) {
        // The same string is the channel id and 103 is the notification id, so each new alert
        // replaces an earlier one that is still shown.
        String id = "103";

        builder = new NotificationCompat.Builder(context, id);
        // Must run after the builder is created, because setIntent writes the content intent into
        // the builder field.
        setIntent(context);

        builder.setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentTitle(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_alert_title", ""))
                .setContentText(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_alert_subtitle", ""))
                .setOngoing(false)
                .setAutoCancel(true)
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setSmallIcon(R.drawable.ic_play_dark)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColorized(true);

        if (bitmap != null) builder.setLargeIcon(bitmap);

        if (bitmap != null) builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Channels exist only from Android O; creating a channel with an id that already exists
        // keeps the existing channel, so repeating this on each alert still leaves one channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, "alarm", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(103, builder.build());
    }

    /**
     * Tapping opens MainActivity in a fresh task with action notif_section_audio and a
     * SectionAudio of type 1 whose section id comes from pref_alert_sectionId. FLAG_UPDATE_CURRENT
     * with request code 0 replaces the extras of an earlier PendingIntent of this kind.
     */
    private void setIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        SectionAudio sectionAudio = new SectionAudio();
        sectionAudio.setType(1);
        sectionAudio.setSectionId(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_alert_sectionId", ""));

        intent.setAction("notif_section_audio");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("tag", "tag");
        intent.putExtra("sectionAudio", sectionAudio);
        PendingIntent nextIntent = PendingIntent.getActivity(context, 0, intent,  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(nextIntent);
    }
}
