/*
 * A singleton of app-wide helpers: it keeps a VK web session in default shared preferences, gates
 * the start of the download service behind a once-a-day rewarded ad, scans storage for MP3 files,
 * and builds file names, sizes and bitrates for audio. The login and cookie-refresh WebViews write
 * the user id, token and cookies that logout removes. The constructor, or isAmk and isVkEnable,
 * set the static pref field, and the other static helpers read it. The constructor clears the
 * rewarded status on a new day, onReward sets it, and startDownloadService reads it to decide
 * whether to show the ad dialog first.
 */
package ru.syvitro.skachat.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.gms.ads.AdSize;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.my.target.ads.Reward;
import com.my.target.ads.RewardedAd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

import ru.syvitro.skachat.BannerActivity;
import ru.syvitro.skachat.DisableAdsActivity;
import ru.syvitro.skachat.R;
import ru.syvitro.skachat.app.App;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.AudioArtist;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.listener.OnSuccessListener;
import ru.syvitro.skachat.services.DownloadService;
import ru.syvitro.skachat.util.ApiUtil;

/**
 * Instances hold the cookie WebView, wake lock, animation and scan state, while static fields hold
 * the preferences, thread pool and rewarded ad so the static helpers can reach them without an
 * instance.
 */
public class Helper {

    private static final String TAG = "Helper";
    // myTarget rewarded ad slot id
    private static final int REWARDED_AD_SLOT_ID = 0;
    /**
     * Built on the first getExecutorService call and then reused for the rest of the process.
     */
    private static ExecutorService es;
    /**
     * getInstance creates this on its first call, and that first construction is also what assigns
     * the static pref.
     */
    private static Helper instance;
    /**
     * Used both as the page refreshCookie loads and as a substring its WebViewClient looks for in
     * redirected and finished URLs.
     */
    private static final String refreshUrl = App.server("https://vk.com/al_im.php");
    private WebView browser;
    private int refreshState;
    /**
     * Binary size steps for convertToStringRepresentation: K = 1,024, M = 1,048,576, G =
     * 1,073,741,824 and T = 1,099,511,627,776. T fits only because every step is a long.
     */
    private final long K = 1024;
    private final long M = K * K;
    private final long G = M * K;
    private final long T = G * K;
    /**
     * Set by startWakeLock and released by stopWakeLock; each start replaces the reference with a
     * fresh lock.
     */
    private PowerManager.WakeLock wl;
    /**
     * Shared by animDown and animUp, so it always holds whichever scale animation was started
     * last.
     */
    private ScaleAnimation scaleAnim;
    /**
     * The progress snackbar of scanFiles. While it is shown, another scanFiles call that asks for
     * a snackbar returns at once.
     */
    private Snackbar fullScanSnackbar;
    /**
     * A main-thread handler, so scanDirectory can update the snackbar text from the scan worker
     * thread.
     */
    private Handler fullScanMainThread;
    /**
     * Filled by addSongToList on the scan worker, read by sendData, then replaced with an empty
     * list for the next scan.
     */
    private ArrayList<HashMap<String, String>> songsList = new ArrayList<>();
    /**
     * False from the moment loadRewardedAd starts until its onLoad callback fires; both the dialog
     * check and showRewardedAd require it.
     */
    private static boolean isLoadRewardedAd = false;
    /**
     * Only ever set to true; nothing in this class clears it.
     */
    private boolean isBannerLoaded;
    /**
     * One rewarded ad for the whole process. Each loadRewardedAd call replaces it with a new
     * object.
     */
    private static RewardedAd rewardedAd;
    /**
     * Assigned by the constructor, or by isAmk and isVkEnable when still null. isThemeDark,
     * isTestUser, updateVkEnable, startDownloadService and logout read it directly and throw
     * NullPointerException if neither has run.
     */
    private static SharedPreferences pref;

    /**
     * Resets the daily rewarded-ad unlock. Only the two-digit day of the month is compared. Stored
     * "14" and today "15" writes "15" and sets the status to false, while stored "05" and today
     * "05" count as the same day whatever the month.
     */
    public Helper() {
        pref = PreferenceManager.getDefaultSharedPreferences(App.get());
        String date = new SimpleDateFormat("dd").format(new Date());
        if (pref.getString("pref_rewarded_ads_last_date", "NA").equals("NA") ||
            !pref.getString("pref_rewarded_ads_last_date", "NA").equals(date)) {
            pref.edit()
                    .putString("pref_rewarded_ads_last_date", date)
                    .putBoolean("pref_rewarded_ads_status", false)
                    .apply();
        }
    }

    /**
     * Lazy and without locking. The first call also loads the static preferences through the
     * constructor.
     */
    public static Helper getInstance() {
        if (instance == null) {
            instance = new Helper();
        }
        return instance;
    }

    /**
     * A fixed pool of 40 threads shared by callers, created on first request and never shut down
     * here.
     */
    public static ExecutorService getExecutorService() {
        if (es == null) {
            es = Executors.newFixedThreadPool(40);
        }
        return es;
    }

    /**
     * refreshState is the busy flag: 0 means idle, 1 means a cookie page is loading and 2 means
     * its cookie is being saved. Only a call made while idle creates the WebView and starts the
     * load. Every call, including one made while busy, schedules its own 8-second timeout. If the
     * flow has not reset refreshState by then, that call's listener gets false and the WebView is
     * destroyed; a timeout whose flow has ended leaves a later flow's WebView alone. The
     * no-argument Handler binds to the calling thread's Looper, so this must run on a Looper
     * thread; the main thread is also the one a WebView needs.
     */
    public void refreshCookie(OnSuccessListener onSuccessListener) {
        // Only the idle state builds a client and starts a load, so the listener of a call made
        // while busy is reached only through its own timeout.
        if (refreshState == 0) {
            // A WebView left over from a flow that did not tear it down is reused rather than
            // rebuilt.
            if (browser == null) {
                setBrowser();
            }
            browser.setWebViewClient(new WebViewClient() {
                // A navigation toward the domain-setting step or the refresh page hands off to
                // saveCookie. Returning the default result lets the WebView keep loading that URL
                // itself.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.contains("setdomain=") || url.contains(refreshUrl)) {
                        saveCookie(view, onSuccessListener);
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }

                // A finished page that is not the refresh target is taken as failure: the listener
                // gets false and the WebView is torn down at once.
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (url.contains("setdomain=") || url.contains(refreshUrl)) {
                        saveCookie(view, onSuccessListener);
                    } else {
                        onSuccessListener.onSuccess(false);
                        if (browser != null) {
                            browser.destroy();
                        }
                        browser = null;
                        refreshState = 0;
                    }
                }
            });
            // loadUrl returns before any page callback runs on this thread, so refreshState
            // becomes 1 before saveCookie can check it.
            browser.loadUrl(refreshUrl);
            refreshState = 1;
        }
        WebView started = browser;
        new Handler().postDelayed(() -> {
            if (refreshState == 0 || browser != started) {
                return;
            }
            onSuccessListener.onSuccess(false);
            if (browser != null) {
                browser.destroy();
            }
            browser = null;
            refreshState = 0;
        }, 8000);
    }

    private void saveCookie(WebView view, OnSuccessListener onSuccessListener) {
        // A redirect to the target and its finished page both arrive here; only the first saves.
        if (refreshState != 1) {
            return;
        }
        refreshState = 2;
        // Third-party cookies are allowed for this WebView and the cookie store is flushed before
        // the delayed read below.
        syncCookie(view);
        // The cookie string for vk.com is read one second after the flush. It is stored under
        // pref_vk_user_cookies, then the listener gets true and refreshState goes back to 0 so a
        // later refresh can start.
        new Handler().postDelayed(() -> {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(App.server("https://vk.com/"));
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.get());
            sharedPreferences.edit().putString("pref_vk_user_cookies", cookies).apply();
            onSuccessListener.onSuccess(true);
            if (browser != null) {
                browser.destroy();
            }
            browser = null;
            refreshState = 0;
        }, 1000);
    }

    /**
     * Builds a WebView on the application context that is never added to a layout. JavaScript and
     * DOM storage are on, a fixed user agent string is set, images, caching, form saving,
     * geolocation and zoom are off, and software or hardware layers are not forced.
     */
    private void setBrowser() {
        browser = new WebView(App.get());
        browser.setLayerType(View.LAYER_TYPE_NONE, null);
        browser.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.93 " +
                "Safari/537.36");
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setBlockNetworkImage(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        browser.getSettings().setSaveFormData(false);
        browser.getSettings().setLoadsImagesAutomatically(false);
        browser.getSettings().setGeolocationEnabled(false);
        browser.getSettings().setSupportZoom(false);

    }

    /**
     * The shared Music directory on primary external storage, as an absolute path.
     */
    public String getDefaultDownloadPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public void setBannerLoaded() {
        isBannerLoaded = true;
    }

    public boolean isBannerLoaded() {
        return isBannerLoaded;
    }

    /**
     * Static and stateless: it acts only on the WebView passed in and on the process-wide
     * CookieManager.
     */
    private static void syncCookie(WebView browser) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(browser, true);
        cookieManager.flush();
    }

    /**
     * Depth-first: children go before their parent, because File.delete removes a directory only
     * once it is empty. Both checks are logged at error level.
     */
    public void deleteRecursive(File fileOrDirectory) {
        boolean isDir = fileOrDirectory.isDirectory();
        Log.e(TAG, "isDirectory: " + isDir);
        if (isDir)
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        boolean deleted = fileOrDirectory.delete();
        Log.e(TAG, "isDeleted: " + deleted);
    }

    /**
     * A single File.delete call, so it removes a file or an empty directory. For a directory with
     * contents, deleteRecursive is the method that empties it first.
     */
    public void deleteDir(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * A partial wake lock keeps the CPU running while the screen is off.
     */
    public void startWakeLock() {
        PowerManager powerManager = (PowerManager) App.get().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:Helper");
            // The lock releases itself after ten minutes even if stopWakeLock is never called.
            wl.acquire(10 * 60 * 1000L /*10 minutes*/);
        }
    }

    /**
     * WakeLock.release throws when the lock is no longer held, for instance after the ten-minute
     * timeout or a second stop call. The catch logs that instead of crashing.
     */
    public void stopWakeLock() {
        if (wl != null) {
            try {
                wl.release();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Defaults to dark when the key was never written.
     */
    public static boolean isThemeDark() {
        return pref.getBoolean("pref_theme_is_dark", true);
    }

    /**
     * Set by login when one of its fixed user ids signs in, and removed by logout.
     */
    public static boolean isTestUser() {
        return pref.getBoolean("pref_is_test_login", false);
    }

    /**
     * Reads pref_is_amk, defaulting to false, and loads the preferences from the given context if
     * no Helper exists yet. When true, showInterstitialAds returns early and startDownloadService
     * never shows the rewarded-ad dialog.
     */
    public static boolean isAmk(Context context) {
        if (pref == null) {
            pref = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return pref.getBoolean("pref_is_amk", false);
    }

    /**
     * Reads the flag that updateVkEnable writes, loading the preferences from the context first if
     * needed.
     */
    public static boolean isVkEnable(Context context) {
        if (pref == null) {
            pref = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return pref.getBoolean("pref_vk_enable", false);
    }

    /**
     * Does nothing if the file is missing. getUriForFile runs on every version and throws
     * IllegalArgumentException for a file outside the provider's configured paths. API 23 and
     * below get a file URI and newer versions get the content URI. NEW_TASK is needed because the
     * start comes from the application context, and the read grant lets the installer open the
     * content URI.
     */
    public void installApk(String pathApk) {
        File file = new File(pathApk);
        if (file.exists()) {
            Uri apk = FileProvider.getUriForFile(
                    App.get(),
                    "vk.music.skachat.provider",
                    file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                intent.setDataAndType(
                        Uri.fromFile(file),
                        "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(
                        apk,
                        "application/vnd.android.package-archive");
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            App.get().startActivity(intent);
        }
    }

    /**
     * appId is parsed as a full URI, not a package name. The fallback retries the same action and
     * URI without the flags, and the outer catch logs any failure, including one from that retry.
     */
    public void goToAppInPlayMarketURL(String appId) {
        try {
            Uri uri = Uri.parse(appId);
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    uri);
            int defaultFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
            intent.addFlags(defaultFlags);
            try {
                App app = App.get();
                app.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                App.get()
                        .startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(appId))
                        );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A linear search of the installed apps. The result depends on which packages this app may see
     * under the platform's package-visibility rules.
     */
    public boolean isAppInstalled(String packageName) {
        PackageManager pm = App.get().getPackageManager();
        List<ApplicationInfo> list = pm.getInstalledApplications(0);
        boolean isExisted = false;
        for (int i = 0; i < list.size(); i++) {
            ApplicationInfo appInfo = list.get(i);
            if (appInfo.packageName.equals(packageName)) {
                isExisted = true;
                break;
            }
        }
        return isExisted;
    }

    /**
     * The flag ends true in only two cases: the flag is already set or no plugin list is given,
     * and a pref_vk_user_id is stored; or one of the listed packages is installed. Every other
     * path, including an exception, reaches the final write of false. Flag false, pluginIds "" and
     * user id "123" gives true, while flag true with no stored id gives false.
     */
    public void updateVkEnable(String pluginIds) {
        try {
            if (pref.getBoolean("pref_vk_enable", false) ||
                    pluginIds == null ||
                    pluginIds.equals("")) {
                if (!pref.getString("pref_vk_user_id", "default").equals("default")) {
                    pref.edit().putBoolean("pref_vk_enable", true).apply();
                    return;
                }
            } else {
                // pluginIds is a ", "-separated list of package names, and the first one installed
                // enables the flag. "a.b, c.d" checks "a.b" and "c.d", while "a.b,c.d" is checked
                // as one name.
                for (String s : pluginIds.split(", ")) {
                    PackageManager pm = App.get().getPackageManager();
                    List<ApplicationInfo> list = pm.getInstalledApplications(0);
                    for (int i = 0; i < list.size(); i++) {
                        ApplicationInfo appInfo = list.get(i);
                        if (appInfo.packageName.equals(s)) {
                            pref.edit().putBoolean("pref_vk_enable", true).apply();
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        pref.edit().putBoolean("pref_vk_enable", false).apply();
    }

    /**
     * The context is cast to Activity, so any other context throws ClassCastException. Nothing is
     * shown while the activity is finishing or offline. The send button shares the message text
     * through a chooser.
     */
    public static void showErrorDialog(Context context, String msj) {
        if (((Activity) context).isFinishing()) {
            return;
        }
        if (!isNetworkReady()) {
            return;
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.txt_error)
                .setMessage(msj)
                .setPositiveButton(R.string.txt_send, (dialog, which) -> {
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, msj);
                    sharingIntent.setType("text/plain");
                    context.startActivity(Intent.createChooser(sharingIntent, null));
                })
                .setNegativeButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
        alertDialog.show();
        // AlertDialog creates its buttons when it is shown, so getButton is called after show;
        // before that it returns null.
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorBlue));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorBlue));
    }

    /**
     * If either storage permission is missing, both are requested with request code 1001. The
     * service is not started and the listener is not called, so the result has to be handled by
     * the activity's permission callback.
     */
    public static void checkPermissionsForStartDownService(Activity activity, boolean isBackground, OnSuccessListener onSuccessListener) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1001);
        } else {
            startDownloadService(activity, isBackground, onSuccessListener);
        }
    }

    /**
     * Scales only the HSV value. A fraction of 0.8 turns value 1.0 into 0.8, with hue and
     * saturation kept. HSVToColor returns an opaque color, so any alpha in the input is lost.
     */
    public static int darkenColor(final int color, final float fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= fraction;
        return Color.HSVToColor(hsv);
    }

    /**
     * True only when both storage permissions are granted, the same pair
     * checkPermissionsForStartDownService requests.
     */
    public static boolean checkStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The adaptive banner API wants a width in dp, so pixels are divided by density. 1080 px at
     * density 2.75 gives 392.7, which is cast down to 392.
     */
    public static AdSize getAdSize(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) (widthPixels / outMetrics.density));
    }

    /**
     * Enabled and unchecked maps to gray, and enabled and checked maps to blue. A disabled widget
     * matches neither entry and gets the list's default, which is the first color because no entry
     * has an empty state set.
     */
    public static ColorStateList getDefaultColorListForDialog() {
        int[] colors = new int[] {
                Color.parseColor("#7C7C7C"),
                Color.parseColor("#199eeb")
        };

        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked}, // enabled, unchecked
                new int[] { android.R.attr.state_enabled, android.R.attr.state_checked} // enabled, checked
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Trace with the status false and no ad yet: loading starts, but isLoadRewardedAd is still
     * false, so this download starts at once and the ad is only ready for a later call. Once an ad
     * has loaded, the status is still false and the user is not flagged by isAmk, the dialog takes
     * the place of starting the service. On O and later the service must call startForeground soon
     * after being started this way.
     */
    private static void startDownloadService(Activity context,
                                             boolean isBackground,
                                             OnSuccessListener onSuccessListener) {
        if (!pref.getBoolean("pref_rewarded_ads_status", false) && rewardedAd == null) {
            loadRewardedAd(context);
        }
        if (!pref.getBoolean("pref_rewarded_ads_status", false) && rewardedAd != null && isLoadRewardedAd && !isAmk(context)) {
            showActivateDialog(context, isBackground, onSuccessListener);
        } else {
            // The listener hears true before the service is even started; with a null listener
            // this step is skipped.
            if (onSuccessListener != null) {
                onSuccessListener.onSuccess(true);
            }
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(isBackground ? "start_cache" : "start_download");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.getApplicationContext().startService(intent);
            }
            showInterstitialAds(context);
        }
    }

    /**
     * Activate hands off to showRewardedAd, the other button opens DisableAdsActivity, and
     * cancelling does nothing. With a loaded ad, activating does not start the download itself:
     * the reward only sets the daily status, so the next attempt passes the check.
     */
    private static void showActivateDialog(Activity context,
                                           boolean isBackground,
                                           OnSuccessListener onSuccessListener) {
        new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .itemsColor(context.getResources().getColor(R.color.black))
                .choiceWidgetColor(getDefaultColorListForDialog())
                .negativeColor(context.getResources().getColor(R.color.black))
                .positiveColor(context.getResources().getColor(R.color.black))
                .titleColor(context.getResources().getColor(R.color.black))
                .backgroundColor(context.getResources().getColor(R.color.white))
                .content(Html.fromHtml(context.getResources().getString(R.string.msj_rewarded_ads_dialog)))
                .positiveText(context.getResources().getString(R.string.txt_activate))
                .onPositive((dialog, which) -> showRewardedAd(context,
                        isBackground,
                        onSuccessListener))
                .negativeText(context.getResources().getString(R.string.txt_buy_gold))
                .onNegative((dialog, which) -> {
                    context.startActivity(new Intent(context, DisableAdsActivity.class));
                    context.overridePendingTransition(R.anim.enter, R.anim.fade_out);
                })
                .cancelable(true)
                .show();
    }

    /**
     * The flag is cleared before the new ad replaces the old one, so the dialog cannot come up
     * while the new ad is loading. The activity passed in is kept by the listener for toasts,
     * analytics and reloading.
     */
    private static void loadRewardedAd(Activity context) {
        isLoadRewardedAd = false;
        rewardedAd = new RewardedAd(REWARDED_AD_SLOT_ID, context);
        rewardedAd.setListener(new RewardedAd.RewardedAdListener() {
            // Only here does the flag become true, which opens the dialog path in
            // startDownloadService and the show path in showRewardedAd.
            @Override
            public void onLoad(RewardedAd rewardedAd) {
                Log.e(TAG, "onLoad: " + "rewardedAd");
                isLoadRewardedAd = true;
                Bundle bundle = new Bundle();
                bundle.putString("method", "onLoad()");
                FirebaseAnalytics.getInstance(context).logEvent("loaded_reward", bundle);
            }

            // With no fill the flag stays false, so downloads keep starting without the dialog.
            @Override
            public void onNoAd(String s, RewardedAd rewardedAd) {
                Log.e(TAG, "onNoAd: ");

            }

            @Override
            public void onClick(RewardedAd rewardedAd) {
                Log.e(TAG, "onClick: ");
                Bundle bundle = new Bundle();
                bundle.putString("method", "onClick()");
                FirebaseAnalytics.getInstance(context).logEvent("click_reward", bundle);
            }

            // The parameter hides the static field, so destroy acts on the ad that fired. A reload
            // is posted 500 ms later on the current Looper, which leaves a new ad ready for the
            // next dialog.
            @Override
            public void onDismiss(RewardedAd rewardedAd) {
                Log.e(TAG, "onDismiss: ");
                rewardedAd.destroy();
                Bundle bundle = new Bundle();
                bundle.putString("method", "onDismiss()");
                FirebaseAnalytics.getInstance(context).logEvent("dismiss_reward", bundle);
                new Handler().postDelayed(() -> loadRewardedAd(context), 500);
            }

            // Marks today's downloads as unlocked; the constructor clears this again on a new day
            // of the month.
            @Override
            public void onReward(Reward reward, RewardedAd rewardedAd) {
                Log.e(TAG, "onReward: ");
                Bundle bundle = new Bundle();
                bundle.putString("method", "onReward()");
                FirebaseAnalytics.getInstance(context).logEvent("success_reward", bundle);
                pref.edit().putBoolean("pref_rewarded_ads_status", true).apply();
                Toast.makeText(context, context.getResources().getString(R.string.toast_download_enable), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDisplay(RewardedAd rewardedAd) {
                Log.e(TAG, "onDisplay: ");
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("method", "load()");
        FirebaseAnalytics.getInstance(context).logEvent("request_reward", bundle);
        rewardedAd.load();
    }

    private static void loadInterstitialAd(Activity context) {
    }

    /**
     * Every download start opens BannerActivity unless isAmk is true.
     */
    public static void showInterstitialAds(Activity context) {
        if (isAmk(context)) {
            return;
        }
        context.startActivity(new Intent(context, BannerActivity.class));
    }

    /**
     * With a loaded ad it only shows the ad, and the download waits for a later attempt. Without
     * one, for example after a dismiss and before the reload finishes, it starts the service the
     * same way as startDownloadService and also logs the action.
     */
    private static void showRewardedAd(Activity context,
                                       boolean isBackground,
                                       OnSuccessListener onSuccessListener) {
        if (rewardedAd != null && isLoadRewardedAd) {
            Bundle bundle = new Bundle();
            bundle.putString("method", "show()");
            FirebaseAnalytics.getInstance(context).logEvent("show_reward", bundle);
            rewardedAd.show();
        } else {
            if (onSuccessListener != null) {
                onSuccessListener.onSuccess(true);
            }
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(isBackground ? "start_cache" : "start_download");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.getApplicationContext().startService(intent);
            }
            Bundle bundle = new Bundle();
            bundle.putString("method", isBackground ? "start_cache" : "start_download");
            FirebaseAnalytics.getInstance(context).logEvent("start_download_service", bundle);
            showInterstitialAds(context);
        }
    }

    /**
     * The File constructor collapses the doubled separator from File.separator plus
     * "/frogo.music", so the absolute path has single slashes between the files dir, frogo.music,
     * the cache folder and the cache name.
     */
    public String getCachePath(Audio audio) {
        String path = App.get().getFilesDir().toString() + File.separator +
                "/frogo.music" +
                File.separator +
                audio.getCacheFolder() +
                File.separator +
                audio.getCacheName();
        File file = new File(path);
        return file.getAbsolutePath();
    }

    public String getRemovableInternalStoragePath() {
        File[] dirs = ContextCompat.getExternalFilesDirs(App.get(), null);
        String path = "";

        if (dirs.length >= 1) {
            // For example, /storage/emulated/0/Android/data/<package>/files climbs to
            // /storage/emulated/0.
            path = dirs[0] // Go up four directory levels to get above the app-specific path
                    .getParentFile()
                    .getParentFile()
                    .getParentFile()
                    .getParentFile()
                    .getAbsolutePath();
        }
        return path;
    }

    public String getRemovableSdCardPath() {
        File[] dirs = ContextCompat.getExternalFilesDirs(App.get(),null);
        String path = "";
        // Needs a second external volume; with only one, the result is the empty string.
        if (dirs.length >= 2) {
            path = dirs[1] // Go up four directory levels to get above the app-specific path
                    .getParentFile()
                    .getParentFile()
                    .getParentFile()
                    .getParentFile()
                    .getAbsolutePath();
        }
        return path;
    }

    /**
     * Artist ids become nested path segments, and the title is URL-encoded and then stripped to
     * letters and digits. Ids 5 and 9 with "Hello World!" give "Hello+World%21", which filters to
     * "HelloWorld21" and returns "5/9/helloworld21.frogo". The encoding also turns non-ASCII
     * letters into hex, so such titles keep only ASCII characters. The filtered title is capped at
     * 49 characters.
     */
    public static String generateCachedItemName(AudioArtist[] artists, String title) {
        StringBuilder artist = new StringBuilder();
        for (AudioArtist audioArtist : artists) {
            artist.append(audioArtist.getId()).append(File.separator);
        }
        try {
            title = URLEncoder.encode(title, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        char[] t = title.toCharArray();
        StringBuilder b = new StringBuilder();
        for (char c : t) {
            if (Character.isLetter(c) || Character.isDigit(c)) {
                b.append(c);
            }
        }
        String result = b.length() > 49 ? b.substring(0, 49) : b.toString();
        return artist.append(result).append(".frogo").toString().toLowerCase();
    }

    /**
     * Separators are stripped, each part is cut to 25 characters, and dots are removed after the
     * cut, so a part can end shorter than 25. Artist "A.B/C" and title "Song v1.0" give "ABC -
     * Song v10.mp3".
     */
    public String generateDownloadedItemName(Audio audio) {
        String artist = audio.getArtist().replace(File.separator, "");

        String firstArtist = artist.length() > 25 ? artist.substring(0, 25) : artist;

        String title = audio.getTitle().replace(File.separator, "");

        String firstTitle = title.length() > 25 ? title.substring(0, 25) : title;

        return firstArtist.replaceAll("\\.", "") +
                " - " +
                firstTitle.replaceAll("\\.", "") + ".mp3";
    }

    /**
     * A filtered downscale to one pixel folds the whole image into one color. Only the scaled copy
     * is recycled.
     */
    public static int getDominantColor(Bitmap bitmap) {
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        final int color = newBitmap.getPixel(0, 0);
        newBitmap.recycle();
        return color;
    }

    /**
     * Weighted brightness on a 0–255 scale picks the text color. Red (255,0,0) scores 76.2, under
     * 128, so it gets white. Yellow (255,255,0) scores 225.9 and gets black.
     */
    public static int getContrastColor(int colorIntDominant) {
        int r = Color.red(colorIntDominant);
        int g = Color.green(colorIntDominant);
        int b = Color.blue(colorIntDominant);
        double yiq = ((r * 299) + (g * 587) + (b * 114)) / 1000.0;
        return (yiq >= 128) ? Color.BLACK : Color.WHITE;
    }

    /**
     * At most one decimal place, with grouping separators. 1,536 over 1,024 gives "1.5 KB", and a
     * divisor of 1 prints the raw count, as in "512 B".
     */
    private static String format(long unit, long divisor, String unitName) {
        return new DecimalFormat("#,##0.#").format(
                divisor > 1 ? (double) unit / divisor : (double) unit) + " " + unitName;
    }

    /**
     * The first divider, from the largest down, that the value reaches decides the unit. 5,242,880
     * reaches M and gives "5 MB", while 1,023 falls through to the divider of 1 and gives "1,023
     * B". Values below 1 give null.
     */
    private String convertToStringRepresentation(final long value) {
        final long[] dividers = new long[]{T, G, M, K, 1};
        final String[] units = new String[]{"TB", "GB", "MB", "KB", "B"};
        if (value < 1)
            return null;
        String result = null;
        for (int i = 0; i < dividers.length; i++) {
            final long divider = dividers[i];
            if (value >= divider) {
                result = format(value, divider, units[i]);
                break;
            }
        }
        return result;
    }

    /**
     * Posted to the calling thread's Looper, so it must be called on a Looper thread. It scales
     * around the view's center over 80 ms, and fill-after keeps the view shrunk until animUp plays
     * the reverse.
     */
    public void animDown(View v, float scale) {
        new Handler().post(() -> {
            scaleAnim = new ScaleAnimation(
                    1f, scale, 1f, scale,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setFillAfter(true);
            scaleAnim.setDuration(80);
            scaleAnim.setInterpolator(new AccelerateInterpolator());
            v.startAnimation(scaleAnim);
        });
    }

    /**
     * The reverse of animDown, from the given scale back to full size, easing out; the same Looper
     * rule applies.
     */
    public void animUp(View v, float scale) {
        new Handler().post(() -> {
            scaleAnim = new ScaleAnimation(
                    scale, 1f, scale, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setFillAfter(true);
            scaleAnim.setDuration(80);
            scaleAnim.setInterpolator(new DecelerateInterpolator());
            v.startAnimation(scaleAnim);
        });
    }

    /**
     * The snackbar is built only when a view is given, and its handler is set before it is shown.
     * Both roots are walked in order on one worker task, with top-level files checked the same way
     * as nested ones, and the found list goes to sendData at the end.
     */
    public void scanFiles(List<Audio> audioList, String sdFolderPath, String sdCardInternalPath,
                          boolean showSnackBar, View view) {
        if (showSnackBar) {
            if (fullScanSnackbar != null && fullScanSnackbar.isShown()) {
                return;
            }
            if (view != null) {
                fullScanSnackbar = Snackbar.make(view, Html.fromHtml(
                        "<font color=\"#ffffff\">Sync all files. Please, wait..</font>"),
                        Snackbar.LENGTH_INDEFINITE);
            }
            if (fullScanSnackbar != null) {
                fullScanMainThread = new Handler(Looper.getMainLooper());
                fullScanSnackbar.show();
            }
        }
        // Each call builds its own pool and submits one task to it; sendData shuts that pool down
        // when the task ends.
        final ExecutorService service = Executors.newFixedThreadPool(300);
        service.submit(()->{
            if (sdFolderPath != null && !sdFolderPath.equals("")) {
                File musicFile = new File(sdFolderPath);
                File[] listFile = musicFile.listFiles();
                if (listFile != null && listFile.length > 0) {
                    for (File file : listFile) {
                        if (file.isDirectory()) {
                            scanDirectory(file);
                        } else {
                            addSongToList(file);
                        }
                    }
                }
            }
            if (sdCardInternalPath != null && !sdCardInternalPath.equals("")) {
                File musicFile = new File(sdCardInternalPath);
                File[] listFile = musicFile.listFiles();
                if (listFile != null && listFile.length > 0) {
                    for (File file : listFile) {
                        if (file.isDirectory()) {
                            scanDirectory(file);
                        } else {
                            addSongToList(file);
                        }
                    }
                }
            }
            sendData(service, audioList);
        });
    }

    private void sendData(ExecutorService service, List<Audio> audioList) {
        for (HashMap<String, String> s : songsList) {
            if (!audioList.toString().contains(s.get("songTitle").replace(".mp3", ""))) {
                App.get().sendBroadcast((
                        new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(new File(s.get("songPath"))))));
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (fullScanSnackbar != null && fullScanSnackbar.isShown()) {
                fullScanSnackbar.dismiss();
            }
        }, 1000);
        App.get().getContentResolver().notifyChange(Uri.parse("content://media"), null);
        songsList = new ArrayList<>();
        service.shutdown();
    }

    /**
     * Case-sensitive, so "Track.MP3" is skipped. The last four characters are cut, so "song.mp3"
     * is stored with the title "song".
     */
    private void addSongToList(File file) {
        if (file.getName().endsWith(".mp3")) {
            HashMap<String, String> song = new HashMap<>();
            song.put("songTitle", file.getName().substring(0, (file.getName().length() - 4)));
            song.put("songPath", file.getPath());
            // Adding each song to SongList
            songsList.add(song);
        }
    }

    /**
     * Recurses depth-first. Folders that cannot be listed return null from listFiles and are
     * skipped. Text updates are posted to the main thread only while the snackbar is showing.
     */
    private void scanDirectory(File directory) {
        if (fullScanSnackbar != null && fullScanSnackbar.isShown()) {
            fullScanMainThread.post(() ->
                    fullScanSnackbar.setText(Html.fromHtml(
                        "<font color=\"#ffffff\">Scanned folder: " + directory.getName() + "</font>")));
        }
        if (directory != null) {
            File[] listFiles = directory.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                for (File file : listFiles) {
                    if (file.isDirectory()) {
                        scanDirectory(file);
                    } else {
                        addSongToList(file);
                    }
                }
            }
        }
    }

    /**
     * Blocking network I/O: getContentLength connects and reads the response headers, so this must
     * run off the main thread. The identity encoding asks for the length of the uncompressed body.
     * The connection is wrapped for Firebase performance monitoring.
     */
    public String getSize(String key) {
        URL url = null;
        try {
            url = new URL(key);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        URLConnection u = null;
        if (url != null) {
            try {
                u = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int size = 0;
        if (u != null) {
            u.setRequestProperty("Accept-Encoding", "identity");
            size = u.getContentLength();
        }
        return "" + convertToStringRepresentation(size);
    }

    /**
     * File.length is zero for a missing file, which leads into the below-one case of
     * convertToStringRepresentation.
     */
    public String getSizeUri(String uri) {
        File file = new File(uri);
        return "" + convertToStringRepresentation(file.length());
    }

    /**
     * Bytes times 8, divided by duration and then by 1000. 4,800,000 bytes over 240 gives
     * 38,400,000 / 240 / 1000 = 160. The 8L promotes to long, because a 300,000,000-byte body
     * times 8 is past the int maximum. The request is made before the zero-duration check.
     */
    public String getQuality(String key, long duration) {
        URL url = null;
        try {
            url = new URL(key);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        URLConnection u = null;
        if (url != null) {
            try {
                u = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int size = 0;
        if (u != null) {
            u.setRequestProperty("Accept-Encoding", "identity");
            size = u.getContentLength();
        }
        if (duration == 0) {
            return "";
        }
        return String.valueOf(size * 8L / duration / 1000);
    }

    /**
     * The bitrate is cut to its first three characters. 4,800,000 bytes over 240 gives 160,000,
     * returned as "160". Returns "0" for a missing or empty file or a non-positive duration.
     */
    public String getQualityUri(String uri, long duration) {
        File file = new File(uri);
        if (file.length() > 0 && duration > 0) {
            String quality = String.valueOf(file.length() * 8 / duration);
            return quality.length() > 3 ? quality.substring(0, 3) : quality;
        }
        return "0";
    }

    /**
     * True only if there is an active network and it reports itself connected.
     */
    public static boolean isNetworkReady() {
        boolean isConnect = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) App.get().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        if (networkInfo != null && networkInfo.isConnected()) {
            isConnect = true;
        }
        return isConnect;
    }

    /**
     * Does nothing when the activity is null or no view has focus.
     */
    public static void dismissKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Takes milliseconds and always passes hours, minutes and seconds to the format. 3,725,000 ms
     * is 3,725 s, which gives 1, 2, 5 with the long format, while 185,000 ms gives 0, 3, 5 with
     * the short one.
     */
    public String makeShortTimeString(final long duration) {
        long dur = duration / 1000;
        String durationformat = App.get().getResources().getString(
                dur / 3600 == 0 ? R.string.durationformatshort : R.string.durationformatlong);
        return String.format(durationformat, dur / 3600, dur / 60 % 60, dur % 60);
    }

    /**
     * Draws the drawable at its intrinsic size. A drawable without a positive intrinsic width and
     * height cannot be used, because createBitmap rejects sizes of zero or less.
     */
    public Bitmap getBitmapFromVectorDrawable(int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(App.get(), drawableId);
        if (drawable == null) return null;
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The JPEG round trip is what lets inSampleSize shrink the image: a 1000×800 bitmap with a
     * sample size of 4 decodes at 250×200. JPEG drops alpha, so transparent areas come out opaque.
     */
    public Drawable convertBitmapToBlurredDrawable(Bitmap bitmap, Context context, int inSampleSize) {

        //Instantiate a new Renderscript
        RenderScript rs = RenderScript.create(context);
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        bmpOptions.inSampleSize = inSampleSize;

        // Copy your bitmap into an inputstream so that we can pass it to BitmapFactory
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        Bitmap outBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(b), null, bmpOptions);

        // Allocate memory for Renderscript to work with
        Allocation input = Allocation.createFromBitmap(rs, outBitmap);
        Allocation output = Allocation.createTyped(rs, input.getType());

        // Set the intensity radius and allocations to blur
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(8f);
        script.setInput(input);
        script.forEach(output);

        //Copy the final bitmap created by the out Allocation to the outBitmap
        output.copyTo(outBitmap);

        //Create drawable from bitmap and return
        return new BitmapDrawable(context.getResources(), outBitmap);

    }

    /**
     * The confirmation cannot be dismissed by back or an outside tap. Confirming removes the
     * session and user keys at once, posts the sticky logoutVK event 500 ms later on the current
     * Looper, and calls the listener right away, before that event goes out.
     */
    public static void logout(Context context, OnSuccessListener onSuccessListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(R.string.msj_question_logout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.txt_logout,
                (dialog, which) -> {
                    pref.edit()
                            .remove("pref_vk_user_id")
                            .remove("pref_vk_user_cookies")
                            .remove("pref_vk_user_token")
                            .remove("pref_photo_200")
                            .remove("pref_name")
                            .remove("pref_surname")
                            .remove("pref_is_amk")
                            .remove("pref_is_set_user")
                            .remove("pref_is_test_login")
                            .apply();
                    String[] sections = new String[]{
                            "Home_",
                            "Search_",
                            "UserPage_",
                            "Groups_",
                            "Friends_",
                    };
                    new Handler().postDelayed(() ->
                            EventBus.getDefault().postSticky(new Data(sections, "logoutVK")), 500);
                    if (onSuccessListener != null) {
                        onSuccessListener.onSuccess(true);
                    }
                });
        builder.setNegativeButton(R.string.txt_cancel,
                (dialog, which) -> dialog.cancel());
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    public static void login(Context context) {
        // A one-element array, so the WebView callbacks can flip the flag from inside lambdas and
        // inner classes; only the first login event is posted.
        boolean[] isSendLoginAction = new boolean[] {false};
        if (!isNetworkReady()) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.msj_no_internet_connection),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String[] sections = new String[]{
                "Home_",
                "Search_",
                "UserPage_",
                "Groups_",
                "Friends_",
                "MainActivity"
        };
        // A local preference instance shadows the static field, so this flow works even if no
        // Helper was built.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        MaterialDialog loginDialog = new MaterialDialog.Builder(context)
                .customView(R.layout.lay_login_dialog, false)
                .build();
        RelativeLayout customView = (RelativeLayout) loginDialog.getCustomView();
        if (customView != null) {
            WebView webView = customView.findViewById(R.id.web_view);
            ProgressBar progressBar = customView.findViewById(R.id.progress_bar);
            if (webView != null) {
                webView.setWebViewClient(new WebViewClient() {
                    // Each page start hides the WebView behind the progress bar until the finished
                    // callback decides what to show.
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        progressBar.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                    }

                    // A finished page with __q_hash in its URL, once a user id is stored, counts
                    // as signed in: the dialog closes and one loginVK event is posted. Any other
                    // finished page makes the WebView visible again.
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        progressBar.setVisibility(View.GONE);
                        if (url.contains("__q_hash=") &&
                                !pref.getString("pref_vk_user_id", "demo").equals("demo")) {
                            if (loginDialog.isShowing()) {
                                loginDialog.dismiss();
                            }
                            if (!isSendLoginAction[0]) {
                                new Handler().postDelayed(() ->
                                        EventBus.getDefault().postSticky(new Data(sections,
                                                "loginVK")), 500);
                                isSendLoginAction[0] = true;
                            }
                        } else {
                            webView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Handles the token redirect of the implicit flow; URLs that also carry
                        // redirect_hash are left alone.
                        if (url.contains("access_token") && !url.contains("redirect_hash")) {
                            Log.e(TAG, "shouldOverrideUrlLoading: ");
                            CookieManager cookieManager = CookieManager.getInstance();
                            String cookies = cookieManager.getCookie(url);
                            // Parsing by position assumes access_token, expires_in and user_id
                            // come in that order with nothing after user_id.
                            // "…#access_token=abc&expires_in=0&user_id=42" splits on "=" so that
                            // part 1 is "abc&expires_in", giving token "abc", and part 3 is "42".
                            String s = url.split("=")[1];
                            String accessToken = s.split("&")[0];
                            String userId = url.split("=")[3];
                            // These three fixed ids mark a test login, which isTestUser reads.
                            if (userId.equals("100000001") || userId.equals("100000002") || userId.equals("100000003")) {
                                pref.edit().putBoolean("pref_is_test_login", true).apply();
                            }
                            // The token, id and the cookies for the redirect URL are all written
                            // in one apply. The stored id is also what onPageFinished checks
                            // before treating a page as signed in.
                            pref.edit()
                                    .putBoolean("pref_is_set_user", false)
                                    .putBoolean("pref_poll_is_activate", true)
                                    .putString("pref_vk_user_token", accessToken)
                                    .putString("pref_vk_user_id", userId)
                                    .putString("pref_vk_user_cookies", cookies)
                                    .apply();
                            if (loginDialog.isShowing()) {
                                loginDialog.dismiss();
                            }
                            // The API helper is called with the fresh credentials before the login
                            // event is scheduled.
                            ApiUtil.getInstance(context).checkMyMusicListSize(accessToken, userId);
                            if (!isSendLoginAction[0]) {
                                new Handler().postDelayed(() ->
                                       EventBus.getDefault().postSticky(new Data(sections,
                                            "loginVK")), 500);
                                isSendLoginAction[0] = true;
                            }
                        } else if (url.contains("access_denied")) {
                            if (loginDialog.isShowing()) {
                                loginDialog.dismiss();
                            }
                            progressBar.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        }
                        // The default result leaves every URL, the token redirect included, to
                        // load in the WebView itself.
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });
            }
            if (webView != null) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                // response_type=token returns the token in the fragment of the blank.html
                // redirect, which the handler above parses. A stored pref_api_url takes the place
                // of this default.
                String defaultUrl = "https://oauth.vk.com/authorize?client_id=YOUR_VK_CLIENT_ID&"
                        + "scope=offline,audio,notify,groups,notifications,wall"
                        + "&redirect_uri=https://oauth.vk.com/blank.html"
                        + "&display=mobile&response_type=token";
                String urlForLogin = pref.getString("pref_api_url", defaultUrl);
                webView.loadUrl(urlForLogin);
            }
            try {
                // The page starts loading even when the dialog is not shown. The catch also covers
                // a context that is not an Activity.
                if (((Activity) context).hasWindowFocus()) {
                    loginDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showDisabledDialog(Context context) {
        new MaterialDialog.Builder(context)
                .positiveText(R.string.txt_ok)
                .onPositive((dialog, which) -> dialog.dismiss())
                .content("Login with VKontakte is disabled in the application.")
                .build().show();
    }

    /**
     * The decoded title is appended to the search URLs without encoding. Missing buttons throw
     * inside the try and are only logged.
     */
    public static void showOpenWithDialog(Context context, Audio audio) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .customView(R.layout.lay_open_audio_with, false)
                .cancelable(true)
                .show();
        RelativeLayout content = (RelativeLayout) dialog.getCustomView();
        if (content == null) return;
        try {
            String query = Uri.decode(audio.getTitle());
            Log.e(TAG, "openLinkWithChrome: " + query);
            content.findViewById(R.id.open_with_yt).setOnClickListener(v ->
                    openLinkWithChrome(context, "https://www.youtube.com/results?search_query=" + query));
            content.findViewById(R.id.open_with_sp).setOnClickListener(v ->
                    openLinkWithChrome(context, "https://open.spotify.com/search/" + query));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the com.android.chrome package first. If it is not installed, clearing the package
     * lets any handler of the link open it.
     */
    private static void openLinkWithChrome(Context context, String appLink) {
        try {
            Intent appStore = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
            appStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appStore.setPackage("com.android.chrome");
            try {
                context.startActivity(appStore);
            } catch (ActivityNotFoundException ignored) {
                appStore.setPackage(null);
                context.startActivity(appStore);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The rule is chosen by audio2's type. Type 0 compares ids, type 3 compares title and artist,
     * and any other type needs both id and title to match. Type 3 with equal titles but artists
     * "A" and "B" gives false. Any null audio, and any compared value that is null, gives false.
     */
    public boolean checkSameAudio(Audio audio, Audio audio2) {
        boolean check = false;
        if (audio2 != null && audio2.getType() == 0) {
            if (audio != null && audio.getId() != null && audio2.getId() != null) {
                check = audio.getId().equals(audio2.getId());
            }
        } else if (audio2 != null && audio2.getType() == 3) {
            if (audio != null) {
                if (audio.getTitle() != null && audio.getTitle().equals(audio2.getTitle())) {
                    check = audio.getArtist() != null && audio.getArtist().equals(audio2.getArtist());
                }
            }
        } else if (audio != null && audio2 != null) {
            if (audio.getId() != null && audio.getId().equals(audio2.getId())) {
                if (audio.getTitle() != null && audio2.getTitle() != null) {
                    check = audio.getTitle().equals(audio2.getTitle());
                }
            }
        }
        return check;
    }
}
