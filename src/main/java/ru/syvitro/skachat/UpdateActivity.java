/*
 * Shows a full-screen prompt that either offers an update for an app or presents another app to
 * download, chosen by the launching intent's action, and then opens, installs, downloads or links
 * to that app. onCreate picks a dark or light layout, binds the views, gives both action cards one
 * touch handler and copies the intent extras into fields through setData. Releasing a press on the
 * default card runs updateApp or downloadChameleonApp. Each of these either launches the installed
 * app, installs an APK found in Downloads, starts a DownloadApk task, opens a URL or asks for
 * storage permission. The shared fields path, isUpdate and isDownloading carry that state into
 * onRequestPermissionsResult and DownloadApk.
 */
package ru.syvitro.skachat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.greenrobot.eventbus.EventBus;

import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.helper.Helper;

/**
 * The activity is its own touch listener, so both action cards share one onTouch with a press
 * animation and a delayed action.
 */
public class UpdateActivity extends AppCompatActivity implements View.OnTouchListener {

    private ImageView icon;

    private TextView pageTitle, pageSubtitle, txtNews, txtTelegram, txtProblem, btnUpdateNowDefault, btnUpdateNowStore;

    private CardView secBtnStore, secBtnDefault;

    private LinearLayout btnSkip, btnStore, secBtns;

    /**
     * storeName, storeUrl and background are set only when setUpdate finds one of the three
     * checked store packages installed; otherwise they stay unset and isVisibleStore stays false.
     */
    private String storeName;

    private String storeUrl, defaultId, chameleonId;

    /**
     * isUpdate decides, in every later step, whether the default* fields or the chameleon* fields
     * are used.
     */
    private boolean isVisibleStore, defaultIsVisible, isSkipVisible, isUpdate;

    private ProgressBar progressView;

    private int background;

    /**
     * Set in onPreExecute and cleared in onPostExecute; while it is true, both link texts ignore
     * clicks.
     */
    private boolean isDownloading = false;

    private Helper helper;

    /**
     * Used to turn " - " separated notes into bullet lines: "Fixes - New UI" with a leading "• "
     * becomes "• Fixes", newline, "• New UI".
     */
    private final String separator = "\n\u2022 ";

    private String releaseNote, defaultApkName, defaultUrl, chameleonApkName, chameleonUrl;

    /**
     * The two request codes tag which flow asked for permission; onRequestPermissionsResult
     * handles both the same way and relies on isUpdate instead.
     */
    private static final int UPDATE_REQUEST = 1233;
    private static final int CHAMELEON_REQUEST = 1234;

    /**
     * Holds the file or folder that the last install or download step aimed at;
     * onRequestPermissionsResult and onPostExecute read it back.
     */
    private String path;

    private boolean chameleonIsApk, defaultIsApk;

    private String chameleonDesc, chameleonTitle, chameleonIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        helper = Helper.getInstance();

        // The window flag is added before super.onCreate and setContentView run.
        setWindowFlag();

        super.onCreate(savedInstanceState);

        // Both layouts must contain every view id that initializeComponents looks up.
        setContentView(Helper.isThemeDark() ? R.layout.lay_activity_update_dark : R.layout.lay_activity_update_light);

        setActionBarTextColor(Helper.isThemeDark());

        initializeComponents();

        setOnTouchListener(secBtnStore, secBtnDefault);

        // setData writes to the bound views, so it must come after initializeComponents.
        setData();
    }

    private void setOnTouchListener(View... views) {
        for (View v : views)
            v.setOnTouchListener(this);
    }

    private void initializeComponents() {
        txtProblem = findViewById(R.id.sec_problem);
        txtTelegram = findViewById(R.id.txt_telegram);
        pageTitle = findViewById(R.id.page_title);
        pageSubtitle = findViewById(R.id.page_subtitle);
        progressView = findViewById(R.id.progress_bar);
        txtNews = findViewById(R.id.txt_news);
        icon = findViewById(R.id.icon);
        btnUpdateNowStore = findViewById(R.id.btn_update_now_store);
        btnUpdateNowDefault = findViewById(R.id.btn_update_now_default);
        btnSkip = findViewById(R.id.btn_skip);
        btnStore = findViewById(R.id.btn_store);
        secBtns = findViewById(R.id.sec_btns);
        secBtnStore = findViewById(R.id.sec_btn_store);
        secBtnDefault = findViewById(R.id.sec_btn_default);
    }

    /**
     * The dark theme clears all system UI flags. The light theme asks for dark status-bar icons
     * from API 23 and dark navigation-bar icons from API 26. Below API 23 the light branch changes
     * nothing.
     */
    public void setActionBarTextColor(boolean darkActionBar) {
        View decorView = getWindow().getDecorView();
        if (darkActionBar) {
            decorView.setSystemUiVisibility(0);
        } else {
            // Light theme: dark system bar icons (navigation bar too from O on).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                } else {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        }
    }

    private void setData() {
        // An intent without an action leaves the layout's default texts and attaches no click
        // listeners.
        if (getIntent().getAction() == null) return;

        // The highlighted phrase is wrapped in a font tag by replacing it inside the full sentence
        // and then rendered with Html.fromHtml; if the sentence doesn't contain the phrase, the
        // text shows without colour.
        String telegramText = getResources().getString(R.string.txt_telegram_text).replace(getResources().getString(R.string.txt_telegram_news), "<font color='#33a8ff'>" + getResources().getString(R.string.txt_telegram_news) + "</font>");
        txtTelegram.setText(Html.fromHtml(telegramText));
        txtTelegram.setOnClickListener(v -> {
            if (!isDownloading)
                helper.goToAppInPlayMarketURL("https://t.me/example_forum");
        });

        String problemText = getResources().getString(R.string.txt_any_problem_install).replace(getResources().getString(R.string.txt_click_here_text), "<font color='#33a8ff'>" + getResources().getString(R.string.txt_click_here_text) + "</font>");
        txtProblem.setText(Html.fromHtml(problemText));
        txtProblem.setOnClickListener(v -> {
            if (!isDownloading) {
                // Removes the whole cached APK folder, so the next press of the default card finds
                // no cached file and goes down the download or URL branch again.
                helper.deleteRecursive(new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "/Example Apks"));
                Toast.makeText(this, R.string.msj_successful, Toast.LENGTH_SHORT).show();
            }
        });

        // Any action other than "update" is treated as the setChameleon flow.
        if (getIntent().getAction().equals("update")) {
            isUpdate = true;
            setUpdate();
        } else {
            isUpdate = false;
            setChameleon();
        }
    }

    private void setChameleon() {
        chameleonIsApk = getIntent().getBooleanExtra("isApk", false);
        chameleonId = getIntent().getStringExtra("id");
        chameleonApkName = getIntent().getStringExtra("apkName");
        chameleonUrl = getIntent().getStringExtra("url");
        chameleonDesc = getIntent().getStringExtra("description");
        chameleonTitle = getIntent().getStringExtra("title");
        chameleonIcon = getIntent().getStringExtra("icon");
        isSkipVisible = true;
        setChameleonData();
    }

    private void setUpdate() {
        defaultIsVisible = getIntent().getBooleanExtra("defaultIsVisible", false);
        defaultIsApk = getIntent().getBooleanExtra("defaultIsApk", false);
        // The update flow can hide the skip button, while setChameleon always shows it.
        isSkipVisible = getIntent().getBooleanExtra("isSkipVisible", false);
        defaultId = getIntent().getStringExtra("defaultId");
        defaultApkName = getIntent().getStringExtra("defaultApkName");
        defaultUrl = getIntent().getStringExtra("defaultUrl");
        releaseNote = getIntent().getStringExtra("releaseNote");

        // The stores are checked in this order and the first one installed wins; the store's own
        // visibility flag and URL are read only in that case.
        if (helper.isAppInstalled("com.huawei.appmarket")) {
            storeName = "AppGallery";
            background = R.drawable.bg_huawei_store;
            isVisibleStore = getIntent().getBooleanExtra("isVisible", false);
            storeUrl = getIntent().getStringExtra("url");
        } else if (helper.isAppInstalled("com.sec.android.app.samsungapps")) {
            storeName = "Galaxy Store";
            background = R.drawable.bg_galaxy_store;
            isVisibleStore = getIntent().getBooleanExtra("isVisible", false);
            storeUrl = getIntent().getStringExtra("url");
        } else if (helper.isAppInstalled("com.xiaomi.market")) {
            storeName = "Xiaomi Market";
            background = R.drawable.bg_xiaomi_store;
            isVisibleStore = getIntent().getBooleanExtra("isVisible", false);
            storeUrl = getIntent().getStringExtra("url");
        }

        setUpdateData();
    }

    private void setUpdateData() {
        // Formats the release notes with the same bullet scheme as the separator field.
        txtNews.setText("\u2022 " + releaseNote.replace(" - ", separator));

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        btnSkip.setVisibility(isSkipVisible ? View.VISIBLE : View.INVISIBLE);

        // Both flags show both cards; default only hides the store card; store only hides the
        // default card; with neither, the visibilities stay as the layout defines them.
        if (isVisibleStore && defaultIsVisible) {
            secBtnStore.setVisibility(View.VISIBLE);
            secBtnDefault.setVisibility(View.VISIBLE);

            btnStore.setBackgroundResource(background);
            btnUpdateNowStore.setText(storeName);
        } else if (defaultIsVisible) {
            secBtnStore.setVisibility(View.INVISIBLE);
            secBtnDefault.setVisibility(View.VISIBLE);
        } else {
            if (isVisibleStore) {
                secBtnStore.setVisibility(View.VISIBLE);
                secBtnDefault.setVisibility(View.INVISIBLE);

                btnStore.setBackgroundResource(background);
                btnUpdateNowStore.setText(storeName);
            }
        }
    }

    private void setChameleonData() {
        pageTitle.setText(chameleonTitle);
        pageSubtitle.setText(R.string.txt_description);
        btnUpdateNowDefault.setText(R.string.txt_download);
        txtNews.setText("\u2022 " + chameleonDesc.replace(" - ", separator));
        btnSkip.setVisibility(View.VISIBLE);
        secBtnStore.setVisibility(View.INVISIBLE);
        icon.setVisibility(View.VISIBLE);
        // Glide loads the icon URL asynchronously; with the application context the request
        // follows the application's lifecycle rather than this activity's.
        Glide.with(getApplicationContext())
                .load(chameleonIcon)
                .skipMemoryCache(false)
                .into(icon);
    }

    private void setWindowFlag() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * The activity finishes at once, and after 1000 ms a Data event tagged "Home_" with "loadHome"
     * is posted to the default EventBus for its subscribers.
     */
    public void onClickSkip(View view) {
        finish();
        new Handler().postDelayed(() -> {
            String[] tags = new String[1];
            tags[0] = "Home_";
            EventBus.getDefault().post(new Data(tags, "loadHome"));
        }, 1000);
    }

    public void onClickGoWebsite(View view) {
        helper.goToAppInPlayMarketURL("https://www.app.example/");
    }

    @Override
    public void onBackPressed() {
        // Back only finishes, so, unlike onClickSkip, no home event is posted.
        finish();
    }

    private void updateApp() {
        Intent app = getPackageManager().getLaunchIntentForPackage(defaultId);
        // An app that has a launch intent and isn't the excluded id is opened instead of
        // reinstalled; the excluded id always goes down the install path.
        if (defaultId != null && app != null && !defaultId.equals("vk.music.skachat")) {
            startActivity(app);
        } else {

            // The cached download location, kept in the path field so onRequestPermissionsResult
            // can reuse it.
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "/Example Apks" + File.separator + defaultApkName;

            File file = new File(path);
            // Missing file with permission leads to a download when defaultIsApk, else to an APK
            // directly in Downloads or, failing that, defaultUrl. An existing file with permission
            // is installed. Without permission the request is made and resumed in
            // onRequestPermissionsResult.
            if (!file.exists() && Helper.checkStoragePermission(this)) {
                if (defaultIsApk) {
                    new DownloadApk().execute();
                } else {
                    String apkPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + defaultApkName;
                    File apk = new File(apkPath);
                    if (apk.exists()) {
                        helper.installApk(apkPath);
                    } else {
                        helper.goToAppInPlayMarketURL(defaultUrl);
                    }
                }
            } else {
                if (Helper.checkStoragePermission(this)) {
                    helper.installApk(path);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, UPDATE_REQUEST);
                }
            }
        }
    }

    /**
     * Same decision chain as updateApp, but with the chameleon fields and CHAMELEON_REQUEST.
     */
    private void downloadChameleonApp() {
        Intent app = getPackageManager().getLaunchIntentForPackage(chameleonId);
        if (chameleonId != null && app != null && !chameleonId.equals("vk.music.skachat")) {
            startActivity(app);
        } else {

            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "/Example Apks" + File.separator + chameleonApkName;

            File file = new File(path);
            if (!file.exists() && Helper.checkStoragePermission(this)) {
                if (chameleonIsApk) {
                    new DownloadApk().execute();
                } else {
                    String apkPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + chameleonApkName;
                    File apk = new File(apkPath);
                    if (apk.exists()) {
                        helper.installApk(apkPath);
                    } else {
                        helper.goToAppInPlayMarketURL(chameleonUrl);
                    }
                }
            } else {
                if (Helper.checkStoragePermission(this)) {
                    helper.installApk(path);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, CHAMELEON_REQUEST);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true for ACTION_DOWN is what lets this view receive the UP and CANCEL
                // events of the same gesture.
                helper.animDown(v.getId() == R.id.sec_btn_default ? secBtnDefault : secBtnStore, 0.95f);
                return true;
            case MotionEvent.ACTION_UP:
                helper.animUp(v.getId() == R.id.sec_btn_default ? secBtnDefault : secBtnStore, 0.95f);
                // The action runs 160 ms after release, once animUp has been started on the card.
                new Handler().postDelayed(() -> {
                    // The store card opens storeUrl; the default card picks its flow from
                    // isUpdate.
                    if (v.getId() == R.id.sec_btn_store) {
                        helper.goToAppInPlayMarketURL(storeUrl);
                    } else if (v.getId() == R.id.sec_btn_default) {
                        if (isUpdate) {
                            updateApp();
                        } else {
                            downloadChameleonApp();
                        }
                    }
                }, 160);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture restores the card's scale without running any action.
                helper.animUp(v.getId() == R.id.sec_btn_default ? secBtnDefault : secBtnStore, 0.95f);
                return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, READ_EXTERNAL_STORAGE in the request order, is checked; an empty
        // array means the request was cancelled.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getResources().getString(R.string.msj_not_install_by_permission), Toast.LENGTH_SHORT).show();
            return;
        }

        // path was set by updateApp or downloadChameleonApp just before the request.
        File file = new File(path);
        if (requestCode == UPDATE_REQUEST || requestCode == CHAMELEON_REQUEST) {
            // No cached file and not an APK source opens the URL; no cached file with an APK
            // source downloads it; an existing file is installed.
            if (!file.exists() && !(isUpdate ? defaultIsApk : chameleonIsApk)) {
                helper.goToAppInPlayMarketURL(isUpdate ? defaultUrl : chameleonUrl);
            } else if (!file.exists()) {
                new DownloadApk().execute();
            } else {
                Helper.getInstance().installApk(this.path);
            }
        }
    }

    /**
     * onPreExecute hides the buttons and shows progress, doInBackground streams the APK into the
     * cache folder and updates path, and onPostExecute installs it or reports the failure.
     */
    private class DownloadApk extends CustomAsyncTask {

        @Override
        protected void onPreExecute() {
            isDownloading = true;
            secBtns.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
            // The bar stays indeterminate until doInBackground sees the first whole percent.
            progressView.setIndeterminate(true);
        }

        @Override
        protected Object doInBackground() {
            try {
                URL url = new URL(isUpdate ? defaultUrl : chameleonUrl);
                // The connection is wrapped by Firebase Performance so the request is measured;
                // the URL comes from whichever flow isUpdate selects.
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.connect();
                int fileLength = connection.getContentLength();
                InputStream input = new BufferedInputStream(connection.getInputStream());

                // path holds the folder here and is reassigned to the file below, so a failure in
                // between leaves the folder path for onPostExecute to delete.
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "/Example Apks";

                File dir = new File(path);
                // An existing folder is wiped and recreated, so only the new APK remains in it.
                if (!dir.exists()) {
                    dir.mkdirs();
                } else {
                    helper.deleteRecursive(dir);
                    dir.mkdirs();
                }

                String name = isUpdate ? defaultApkName : chameleonApkName;
                path = dir.getAbsolutePath() + File.separator + name;

                OutputStream output = new FileOutputStream(path);

                byte[] data = new byte[1024];
                long total = 0;
                int count;
                boolean isDeterminate = false;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percentage of bytes read so far: 51200 of 1024000 bytes gives 5.
                    final int progress = (int) ((total * 100) / fileLength);
                    // isDeterminate makes the switch to a determinate bar happen once, posted to
                    // the UI thread.
                    if (progress == 1 && !isDeterminate) {
                        runOnUiThread(() -> progressView.setIndeterminate(false));
                        isDeterminate = true;
                    }
                    progressView.setProgress(progress);
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                // The button row is restored before success is returned; onPostExecute then only
                // has to install.
                runOnUiThread(() -> {
                    progressView.setVisibility(View.INVISIBLE);
                    secBtns.setVisibility(View.VISIBLE);
                });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean isDownloaded = (boolean) result;
            isDownloading = false;
            if (isDownloaded) {
                // The install happens only if the storage permission is still granted.
                if (Helper.checkStoragePermission(UpdateActivity.this)) {
                    helper.installApk(path);
                }
            } else {
                progressView.setVisibility(View.INVISIBLE);
                secBtns.setVisibility(View.VISIBLE);
                Toast.makeText(UpdateActivity.this, R.string.msj_download_error, Toast.LENGTH_SHORT).show();
                // Deletes whatever path points at, either the folder or the partial file,
                // depending on where the failure happened.
                helper.deleteDir(path);
            }
        }
    }
}
