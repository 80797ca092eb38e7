package ru.syvitro.skachat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import device.MediaStoreProvider;
import ru.syvitro.skachat.services.AudioService;
import standin.StandInServer;

/**
 * The host's part of a start, as a phone and its owner would do it: the stand-in server on loopback with the app's
 * server setting pointing at it, music files in the device's Music folder indexed by the media store, the plug-in
 * package installed when VK mode is wanted, then MainActivity launched through the launcher intent.
 */
public final class AppHost {
    private static StandInServer server;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private AppHost() {
    }

    /** One stand-in server per JVM: the app builds its Retrofit services once, on the first address it is given. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer(StandInServer.DEFAULT_CONFIG_BLOCKS);
            System.setProperty("skachat.server", server.start());
        }
        return server;
    }

    /** The device: music files, the media store, and in VK mode the package the config's pluginIds names. */
    public static void prepareDevice(boolean vk, Set<String> configBlocks) throws Exception {
        server().setConfigBlocks(configBlocks);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        String[][] songs = {{"Лесной хор", "Утро", "t_101"}, {"Северный ветер", "Дорога домой", "t_102"},
                {"Лесной хор", "Полдень", "t_103"}};
        for (String[] song : songs) {
            File file = new File(music, song[0] + " - " + song[1] + ".mp3");
            if (file.exists()) continue;
            File raw = new File(music, song[2] + ".tmp");
            writeSilentMp3(raw, 30 + songs.length * song[1].length());
            Mp3File mp3 = new Mp3File(raw);
            ID3v24Tag tag = new ID3v24Tag();
            tag.setArtist(song[0]);
            tag.setTitle(song[1]);
            tag.setAlbum(song[0]);
            mp3.setId3v2Tag(tag);
            mp3.save(file.getPath());
            raw.delete();
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName audioService = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audioService,
                service(audioService).get().onBind(new Intent().setComponent(audioService)));
        if (vk) {
            for (String id : server.getPluginIds().split(",\\s*")) {
                PackageInfo info = new PackageInfo();
                info.packageName = id;
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            }
        }
    }

    /** MPEG-1 Layer III frames (128 kbps, 44.1 kHz) of silence, as long as the given seconds. */
    static void writeSilentMp3(File file, int seconds) throws Exception {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        try (OutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < seconds * 44100 / 1152; i++) out.write(frame);
        }
    }

    /** Launches MainActivity as the launcher does and lets the app's own delays and requests run. */
    public static ActivityController<MainActivity> launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        run(3000);
        return controller;
    }

    /** The running service of that component, created as the system creates it on its first start or bind. */
    @SuppressWarnings("unchecked")
    static ServiceController<? extends Service> service(ComponentName component) {
        return services.computeIfAbsent(component.getClassName(), name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Lets simulated time pass in steps, with real time for the network threads to answer; started services get their intents. */
    public static void run(long millis) throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
                // Robolectric lists a bindService intent among the started ones; a bind starts no command
                if (intent.getAction() == null && intent.getExtras() == null) continue;
                service(intent.getComponent()).withIntent(intent).startCommand(0, ++startId);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs until the condition holds, for at most the given simulated time. */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) {
            run(100);
        }
        return condition.getAsBoolean();
    }

    /** Writes a PNG of the activity's window. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target", name + ".png");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    public static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
