package ru.syvitro.skachat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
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

    /**
     * A new process for the app, as a phone gives each start: Robolectric makes a new Application for every test but
     * keeps the classes, so the app's static state (singletons, cached prefs, queues, EventBus) is put back to what a
     * fresh process has.
     */
    static void newProcess() throws Exception {
        ClassLoader loader = AppHost.class.getClassLoader();
        Path root = Paths.get("target", "classes");
        List<String> names = new ArrayList<>();
        for (String pkg : new String[]{"ru/syvitro/skachat", "com/yandex/mobile/ads/mediation", "com/bullhead", "com/unity3d"}) {
            if (!Files.isDirectory(root.resolve(pkg))) continue;
            try (Stream<Path> files = Files.walk(root.resolve(pkg))) {
                files.filter(f -> f.toString().endsWith(".class")).forEach(f -> names.add(
                        root.relativize(f).toString().replace(".class", "").replace('/', '.')));
            }
        }
        for (String name : names) {
            if (name.endsWith(".R") || name.contains(".R$") || name.endsWith("BuildConfig")) continue;
            for (Field field : Class.forName(name, false, loader).getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.isSynthetic()) continue;
                field.setAccessible(true);
                Class<?> type = field.getType();
                Object value = field.get(null);
                if (type == String.class && value != null && name.endsWith("Home_")) continue; // a constant
                if (!type.isPrimitive()) field.set(null, null);
                else if (type == boolean.class) field.setBoolean(null, false);
                else if (type == float.class) field.setFloat(null, 0f);
                else if (type == int.class) field.setInt(null, 0);
                else if (type == long.class) field.setLong(null, 0L);
            }
        }
        // the declared initial values of the fields that have one
        set("ru.syvitro.skachat.app.App", "instance", RuntimeEnvironment.getApplication());
        set("ru.syvitro.skachat.services.AudioService", "mediaPlayer", new MediaPlayer());
        set("ru.syvitro.skachat.constants.Constant", "playbackSpeed", 1f);
        set("com.bullhead.equalizer.DialogEqualizerFragment", "equalizerSession", -1);
        String[] ids = {"playlistId", "artistId", "sectionPlaylistId", "sectionAudioId", "sectionArtistId", "friendId", "groupId"};
        for (int i = 0; i < ids.length; i++) set(MainActivity.class.getName(), ids[i], i + 1);
        set(MainActivity.class.getName(), "myPageId", -1);
        set(EventBus.class.getName(), "defaultInstance", null);
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache"); // roots of the last process's dirs
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    private static void set(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The device: music files, the media store, and in VK mode the package the config's pluginIds names. */
    public static void prepareDevice(boolean vk, Set<String> configBlocks) throws Exception {
        server().setConfigBlocks(configBlocks); // first: newProcess initialises the app's classes, some read the setting
        newProcess();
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
        for (String[] song : songs) { // a device's metadata retriever reads the length from the file
            File file = new File(music, song[0] + " - " + song[1] + ".mp3");
            ShadowMediaMetadataRetriever.addMetadata(org.robolectric.shadows.util.DataSource.toDataSource(
                    RuntimeEnvironment.getApplication(), android.net.Uri.fromFile(file)),
                    android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(new Mp3File(file).getLengthInMilliseconds()));
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // the device's own id, which every phone has (Robolectric's is null)
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5d0c7a91e3f2b846");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(lengthMs(source), 200);
            info.scheduleEventAtOffset(500, (player, shadow) -> { // the player reports all of it buffered
                MediaPlayer.OnBufferingUpdateListener listener = org.robolectric.util.ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
                if (listener != null) listener.onBufferingUpdate(player, 100);
            });
            return info;
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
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

    /**
     * The end of the process (call it @After): its services unbind and stop, and the threads of their timers end with
     * it, so that nothing of theirs posts into the next test.
     */
    public static void endProcess() throws Exception {
        for (ServiceController<? extends Service> controller : services.values()) {
            for (Field field : controller.get().getClass().getDeclaredFields()) {
                if (field.getType() != java.util.Timer.class) continue;
                field.setAccessible(true);
                java.util.Timer timer = (java.util.Timer) field.get(controller.get());
                if (timer != null) timer.cancel();
            }
            try {
                controller.unbind().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        services.clear();
        Thread.sleep(50); // a tick already running may still post once
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The length a device's player finds in a data source: a media-store URI, a file path or a URL of an MP3 file. */
    static int lengthMs(org.robolectric.shadows.util.DataSource dataSource) {
        try {
            Field field = dataSource.getClass().getDeclaredField("dataSource");
            field.setAccessible(true);
            String source = (String) field.get(dataSource);
            File file = new File(source);
            if (source.startsWith("content:")) {
                try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                        .query(android.net.Uri.parse(source), new String[]{"_data"}, null, null, null)) {
                    c.moveToFirst();
                    file = new File(c.getString(0));
                }
            } else if (source.startsWith("http")) {
                file = File.createTempFile("source", ".mp3");
                try (java.io.InputStream in = new java.net.URL(source).openStream()) {
                    Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return (int) new Mp3File(file).getLengthInMilliseconds();
        } catch (Exception e) {
            throw new IllegalArgumentException("no media at " + dataSource, e);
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

    /** A user who signed in on an earlier run: the account prefs the sign-in dialog stores. */
    public static void signedIn() throws Exception {
        Map<String, String> account = server().signIn(server.getSignedInLogin(), server.getSignedInPassword());
        prefs().edit().putString("pref_vk_user_token", account.get("access_token"))
                .putString("pref_vk_user_id", account.get("user_id"))
                .putString("pref_vk_user_cookies", account.get("cookies")).apply();
    }

    /** VK mode, signed in, launched: the state most VK jobs start from. */
    public static MainActivity startSignedIn(Set<String> configBlocks) throws Exception {
        prepareDevice(true, configBlocks);
        signedIn();
        return launch().get();
    }

    /** The fragment shown under that tag, once it is there. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(FragmentActivity activity, String tag) throws Exception {
        runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks a view as a finger would and lets the app react. */
    public static void click(View view) throws Exception {
        view.performClick();
        run(1000);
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
                // an intent with no component names a service of another app, which this device has not
                if (intent.getAction() == null && intent.getExtras() == null || intent.getComponent() == null) continue;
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
