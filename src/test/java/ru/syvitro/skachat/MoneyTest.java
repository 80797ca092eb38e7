/*
 * Robolectric tests that drive the app as a user who has not paid and check where ads and payment
 * appear: the ad section's banner, the full-screen banner started after a download, the
 * rewarded-ad request before a download, the remove-ads purchase attempt, the gravity-sensor
 * listener on the remove-ads screen and the Unity mediation manager from the Yandex SDK. Each test
 * prepares the device and launches activities through AppHost, then reads results from Robolectric
 * shadows, the server's pay-request log, shared preferences and the Firebase Analytics event list.
 * Every test ends through AppHost.endProcess in the @After hook.
 */
package ru.syvitro.skachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.mediation.base.ConsentSettings;
import com.yandex.mobile.ads.mediation.base.LoadListener;
import com.yandex.mobile.ads.mediation.base.UnityAdsConfig;
import com.yandex.mobile.ads.mediation.base.UnityAdsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.syvitro.skachat.dialogs.AudioActionDialog;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.services.DownloadService;
import standin.StandInServer;

/** Money and ads, as an unpaid user: no ad is ever shown and nobody is paid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class MoneyTest {

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    /** The banner is placed and asked for an ad, which fails; it asks again every 40 s. */
    @Test
    public void bannerAsksAgainOnItsPeriod() throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        FrameLayout ads = AppHost.launch().get().findViewById(R.id.section_ads);
        // The banner is taken as the first child of the ad section; the cast throws if any other
        // view comes first.
        BannerAdView banner = (BannerAdView) ads.getChildAt(0);
        // Launching alone has made exactly one request, and its failure leaves the helper
        // reporting no loaded banner.
        assertEquals(1, banner.getRequestCount());
        assertFalse(Helper.getInstance().isBannerLoaded());
        // Idling the main looper for exactly 40 s fires one retry, so the count goes from 1 to 2,
        // while the section still holds one child: the retry asks the same banner view again
        // rather than adding another.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(2, banner.getRequestCount());
        assertEquals(1, ads.getChildCount());
    }

    /** The full-screen banner after a download starts: wave, countdown, then the close button; the failed ad closes it. */
    @Test
    public void fullScreenBannerClosesWhenTheAdFails() throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        MainActivity main = AppHost.launch().get();
        Helper.showInterstitialAds(main);
        // showInterstitialAds only starts BannerActivity; the test builds it from the intent the
        // main activity started and runs create() alone, so the state before any ad load can be
        // checked.
        ActivityController<BannerActivity> controller =
                Robolectric.buildActivity(BannerActivity.class, shadowOf(main).getNextStartedActivity()).create();
        BannerActivity banner = controller.get();
        TextView message = banner.findViewById(R.id.message);
        View close = banner.findViewById(R.id.btn_close);
        assertEquals("loading..", message.getText().toString());
        assertEquals(View.VISIBLE, banner.findViewById(R.id.waveHeader).getVisibility());
        assertEquals(View.GONE, close.getVisibility());
        // Carrying the activity through start, resume and visible sets off the ad load; its
        // failure finishes the activity at once and leaves onAdFailedToLoad() as the method of the
        // last analytics event.
        controller.start().resume().visible();
        assertTrue(banner.isFinishing());
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(banner).getEvents();
        assertEquals("onAdFailedToLoad()", events.get(events.size() - 1).params.getString("method"));
        // The countdown keeps running on the finishing activity: 1 s in it reads "3 seconds..", 3
        // s later "0 seconds.." with close still hidden, and close appears only 1 s after that, 5
        // s in all.
        AppHost.run(1000);
        assertEquals("3 seconds..", message.getText().toString());
        AppHost.run(3000);
        assertEquals("0 seconds..", message.getText().toString());
        assertEquals(View.GONE, close.getVisibility());
        AppHost.run(1000);
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    /**
     * A download from the action sheet asks for a rewarded ad; none loads (the stand-in never loads one), so no
     * dialog: the download starts at once and the full-screen banner follows.
     */
    @Test
    public void downloadStartsAtOnceWithNoRewardedAd() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        View home = AppHost.fragment(activity, "Home_").requireView();
        // The action button can appear only after the home content loads, so the test waits up to
        // 5000 for a shown one; shown() returns null until then.
        assertTrue(AppHost.runUntil(() -> shown(home, R.id.audio_action) != null, 5000));
        AppHost.click(shown(home, R.id.audio_action));
        AudioActionDialog sheet = null;
        // The sheet is the last AudioActionDialog among the fragments; with none, the click below
        // throws a NullPointerException.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof AudioActionDialog) sheet = (AudioActionDialog) f;
        sheet.requireView().findViewById(R.id.download).performClick();
        // peekNextStartedService leaves the intent queued; the download service has already been
        // started with start_download, before any ad result is waited for.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("start_download", service.getAction());
        AppHost.run(1000);
        // One second later no MaterialDialog is the latest dialog, request_reward is the last
        // analytics event and the next started activity is BannerActivity.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(activity).getEvents();
        assertEquals("request_reward", events.get(events.size() - 1).name);
        assertEquals(BannerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * "Remove ads" asks the pay server (unpaid), so the purchase screen opens with the config's prices; activate
     * asks again and tries the purchase, which Checkout can't make here: the user stays unpaid.
     */
    @Test
    public void removeAdsTriesThePurchaseAndStaysUnpaid() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        // Pay requests made while signing in are counted first, so every later index is taken from
        // "before".
        int before = AppHost.server().getPayRequests().size();
        String userId = AppHost.prefs().getString("pref_vk_user_id", null);
        AppHost.click(activity.findViewById(R.id.more));
        // The remove-ads section gets a raw down/up touch pair from touch() rather than a click.
        touch(activity.findViewById(R.id.sec_disable_ads));
        AppHost.run(1000);
        List<Map<String, String>> pay = AppHost.server().getPayRequests();
        // The first pay request after the touch has path "check" and carries the stored user id.
        assertEquals("check", pay.get(before).get("path"));
        assertEquals(userId, pay.get(before).get("user_id"));
        DisableAdsActivity ads = Robolectric.buildActivity(DisableAdsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        AppHost.run(1000);
        // The prices and the three list items come from the default config blocks the server was
        // given.
        assertEquals("149 ₽", ((TextView) ads.findViewById(R.id.txt_price)).getText().toString());
        assertEquals("299 ₽", ((TextView) ads.findViewById(R.id.txt_price_off)).getText().toString());
        assertEquals(3, ((RecyclerView) ads.findViewById(R.id.rv_content)).getAdapter().getItemCount());
        assertEquals("id " + userId, ((TextView) ads.findViewById(R.id.user_id)).getText().toString());
        AppHost.click(ads.findViewById(R.id.btn_activate));
        AppHost.run(2000);
        // Only requests since "before" are kept: activate adds a second "check" and then "pay",
        // three requests in all.
        pay = AppHost.server().getPayRequests().subList(before, AppHost.server().getPayRequests().size());
        assertEquals(3, pay.size());
        assertEquals("check pay", pay.get(1).get("path") + " " + pay.get(2).get("path"));
        // The name shown on the card and the one sent with "pay" are both pref_name and
        // pref_surname joined by a space.
        String name = AppHost.prefs().getString("pref_name", null) + " " + AppHost.prefs().getString("pref_surname", null);
        assertEquals(name, ((TextView) ads.findViewById(R.id.full_name)).getText().toString());
        assertEquals(name, pay.get(2).get("name"));
        // The failed purchase shows the payment-failed toast, keeps txt_activate visible and
        // leaves pref_is_amk false.
        assertEquals(ads.getString(R.string.msj_payment_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, ads.findViewById(R.id.txt_activate).getVisibility());
        assertFalse(AppHost.prefs().getBoolean("pref_is_amk", false));
        AppHost.click(ads.findViewById(R.id.btn_cancel));
        assertTrue(ads.isFinishing());
    }

    /** The gold card follows the gravity sensor while the screen is open, and lets it go when the screen closes. */
    @Test
    public void removeAdsScreenReleasesTheSensor() throws Exception {
        AppHost.prepareDevice(true, StandInServer.DEFAULT_CONFIG_BLOCKS);
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        // The gravity sensor is added before the screen is built, so setup() finds it when the
        // screen registers its listener.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        ActivityController<DisableAdsActivity> screen = Robolectric.buildActivity(DisableAdsActivity.class).setup();
        // setup() leaves exactly one listener; pausing, stopping and destroying the screen removes
        // it, leaving none.
        assertEquals(1, sensors.getListeners().size());
        screen.pause().stop().destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }

    /** The Yandex SDK's Unity mediation: Unity Ads initialised once a minute, a placement that fails to load. */
    @Test
    public void unityMediationInitialisesOnceAndReportsTheFailedLoad() throws Exception {
        // A plain Activity in a new process hosts the SDK calls, with no app screen involved.
        AppHost.newProcess();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityAdsManager manager = UnityAdsManager.getInstance(new UnityAdsConfig());
        List<String> log = new ArrayList<>();
        manager.initialize(activity, "4400321", () -> log.add("init"));
        // The second initialize right after the first adds no "init": the expected log holds one
        // before the failure.
        manager.initialize(activity, "4400321", () -> log.add("init"));
        manager.loadAd(activity, "rewarded", new ConsentSettings(true), new LoadListener() {
            public void onLoaded() {
                log.add("loaded");
            }

            public void onFailure(AdRequestError error) {
                log.add("failure " + error);
            }
        });
        AppHost.run(100);
        // The "rewarded" load fails with error code 4 (NO_FILL), so the placement is not ready
        // afterwards.
        assertEquals("[init, failure AdRequestError 4: Unity Ads NO_FILL: no fill]", log.toString());
        assertFalse(manager.isReady("rewarded"));
        // The consent passed to loadAd is written with the mediation name and version into the
        // "unityads-metadata" preferences.
        assertEquals("{mediation.name=Yandex, mediation.version=4.0.0.0, gdpr.consent=true}",
                activity.getSharedPreferences("unityads-metadata", 0).getAll().toString());
        // After 60 s of idling, a further initialize runs its callback again: index 0 is the first
        // "init", 1 the failure, 2 the new "init".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        manager.initialize(activity, "4400321", () -> log.add("init"));
        AppHost.run(100);
        assertEquals("init", log.get(2));
    }

    /**
     * Sends a down event at (1, 1) and an up event 50 ms later in event time, both with the same
     * down time, straight through dispatchTouchEvent, so the view's own touch handling runs.
     */
    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Depth-first search for the first view with the id that is shown, meaning it and every
     * ancestor are visible and it is attached to a window; returns null if none matches.
     */
    private static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = shown(((ViewGroup) root).getChildAt(i), id);
                if (v != null) return v;
            }
        return null;
    }
}
