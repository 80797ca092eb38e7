package ru.syvitro.skachat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.clopos.rateapp.RateApp;
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.polyak.iconswitch.IconSwitch;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKResponse;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.syvitro.skachat.adapters.AudioAdapter;
import ru.syvitro.skachat.adapters.FragmentPagerAdapter;
import ru.syvitro.skachat.adapters.VoteAdapter;
import ru.syvitro.skachat.app.App;
import ru.syvitro.skachat.dao.Answer;
import ru.syvitro.skachat.dao.Artist;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.dao.Explore;
import ru.syvitro.skachat.dao.Friend;
import ru.syvitro.skachat.dao.Group;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.dao.SectionArtist;
import ru.syvitro.skachat.dao.SectionAudio;
import ru.syvitro.skachat.dao.SectionFriend;
import ru.syvitro.skachat.dao.SectionPlaylist;
import ru.syvitro.skachat.db.SQLiteDb;
import ru.syvitro.skachat.dialogs.AudioActionDialog;
import ru.syvitro.skachat.helper.ApiHelper;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.holder.FriendFragmentHolder;
import ru.syvitro.skachat.holder.GroupFragmentHolder;
import ru.syvitro.skachat.holder.HomeFragmentHolder;
import ru.syvitro.skachat.holder.LocalFragmentHolder;
import ru.syvitro.skachat.holder.MyMusicFragmentHolder;
import ru.syvitro.skachat.holder.PlaylistHolder;
import ru.syvitro.skachat.holder.SearchFragmentHolder;
import ru.syvitro.skachat.listener.ArtistListener;
import ru.syvitro.skachat.listener.AudioListener;
import ru.syvitro.skachat.listener.ExploreListener;
import ru.syvitro.skachat.listener.FriendListener;
import ru.syvitro.skachat.listener.GroupListener;
import ru.syvitro.skachat.listener.PlaylistListener;
import ru.syvitro.skachat.listener.VKVolleyCallback;
import ru.syvitro.skachat.medialoaders.AlbumAudioLoader;
import ru.syvitro.skachat.medialoaders.ArtistAudioLoader;
import ru.syvitro.skachat.medialoaders.LastAddedLoader;
import ru.syvitro.skachat.medialoaders.PlaylistAudioLoader;
import ru.syvitro.skachat.receiver.Alarm;
import ru.syvitro.skachat.services.AudioService;
import ru.syvitro.skachat.ui.sections.ArtistPage_;
import ru.syvitro.skachat.ui.sections.Artists_;
import ru.syvitro.skachat.ui.sections.Audios_;
import ru.syvitro.skachat.ui.sections.Downloads_;
import ru.syvitro.skachat.ui.sections.Friends_;
import ru.syvitro.skachat.ui.sections.Groups_;
import ru.syvitro.skachat.ui.sections.Home_;
import ru.syvitro.skachat.ui.sections.Local_;
import ru.syvitro.skachat.ui.sections.Player_;
import ru.syvitro.skachat.ui.sections.PlaylistHolder_;
import ru.syvitro.skachat.ui.sections.Playlists_;
import ru.syvitro.skachat.ui.sections.Search_;
import ru.syvitro.skachat.ui.sections.Settings_;
import ru.syvitro.skachat.ui.sections.UserPage_;
import ru.syvitro.skachat.util.ApiUtil;
import ru.syvitro.skachat.util.MediaUtil;

import top.wefor.circularanim.CircularAnim;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE;

public class MainActivity extends AppCompatActivity
        implements AudioListener, PlaylistListener, ArtistListener, FriendListener, GroupListener,
        ExploreListener, BottomNavigationView.OnNavigationItemSelectedListener, View.OnClickListener,
        View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "MainActivity";

    private static final String IRON_SOURCE_KEY = "YOUR_IRONSOURCE_APP_KEY";

    private static final int UPDATE_REQUEST_CODE = 6518;

    public static int playlistId = 1;
    public static int artistId = 2;
    public static int sectionPlaylistId = 3;
    public static int sectionAudioId = 4;
    public static int sectionArtistId = 5;
    public static int friendId = 6;
    public static int groupId = 7;
    public static int exploreId;
    public static int myPageId = -1;

    int[] gradientColors = {-2118636, -3039741, -2118636, -142769, -2118636, -3039741, -3039741, -3039741, -3039741,
            -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -2118636, -142769,
            -2118636, -3039741, -2118636, -142769, -2118636, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741,
            -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -2118636, -142769, -2118636, -3039741,
            -2118636, -142769, -2118636, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741,
            -3039741, -3039741, -3039741, -3039741, -3039741, -2118636, -142769, -2118636, -3039741, -2118636, -142769,
            -2118636, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741,
            -3039741, -3039741, -3039741, -3039741, -2118636, -142769, -2118636, -3039741, -2118636, -142769, -2118636,
            -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741,
            -3039741, -3039741, -3039741, -2118636, -142769, -2118636, -3039741, -2118636, -142769, -2118636, -3039741,
            -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741,
            -3039741, -3039741, -2118636, -142769, -2118636, -3039741, -2118636, -142769, -2118636, -3039741, -3039741,
            -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741, -3039741,
            -3039741, -2118636, -142769};

    private SharedPreferences pref;
    private FrameLayout secPlayerBack, secAds, secPlaylist;
    private TextView txtTitle, txtId, txtNotificationMessage, txtNotificationTitle, txtVoteSubtitle, txtPollTitle,
            txtGoldTitle, txtGoldSubtitle;
    private BottomAppBar bottomAppBar;
    public static BottomNavigationView bottomNavigationView;
    private LinearLayout secLoading, secGroups, secLocal, secDownloads, secSettings, secFriends;
    private Button btnEnableCache, btnLogin;
    private ToggleButton btnTheme;
    private ImageView icPhoto, icCrown, playerCover, btnBack, btnPlaylist, btnCloseNotification, btnCloseVotes;
    private RelativeLayout sectionPlayer, secUser, secNotification, secVote, secPoll, secDisableAds;
    private CardView icPlayer, btnOkNotification, btnDoNotShowNotification;
    private ViewPager2 viewPager;
    private int backgroundColor, textColor;
    private RecyclerView rvVotes;
    private WormDotsIndicator dotsIndicator;
    private BannerAdView adView;
    private PlaylistHolder_ playlistHolder_;
    private HideBottomViewOnScrollBehavior behavior;
    private FrameLayout back, secShadow;
    private Helper helper;
    private VuMeterView playerEqualizer;
    private IconSwitch icSwitch;

    private final Fragment artistPage = new ArtistPage_();
    private final Fragment downloads = new Downloads_();
    private final Fragment playlists = new Playlists_();
    private final Fragment userPage = new UserPage_();
    private final Fragment settings = new Settings_();
    private final Fragment friends = new Friends_();
    private final Fragment artists = new Artists_();
    private final Fragment groups = new Groups_();
    private final Fragment audios = new Audios_();
    private final Fragment search = new Search_();
    private final Fragment local = new Local_();
    private final Fragment home = new Home_();

    private LinearLayout sectionMore;
    private List<Fragment> fragmentList;
    private String section, tag;

    private boolean backToExitPressed, isDownloadsShowing, isLoadMain, isLocalShowing, isSearchShowing,
            isUserPageShowing, isFriendsShowing, isGroupsShowing, isHomeShowing;
    private boolean secNotificationIsVisible = false;
    private boolean secPollIsVisible = false;
    private boolean isMoreShow;
    private boolean isPlayerShow;
    private boolean isUpdateActivityNotShowing;

    private Handler bannerRefreshHandler;

    private Bitmap bitmap;
    private AppUpdateManager appUpdateManager;
    private AudioActionDialog audioActionDialog;

    private PlaylistHolder playlistHolder;
    private Playlist playlist;
    private Artist artist;
    private Explore explore;

    private List<Audio> dailyList;

    // Reacts to player commands broadcast by the audio service
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            int command = intent.getIntExtra("command", -1);
            switch (command) {
                case 1:
                    Audio audio = intent.getParcelableExtra("audio");
                    if (audio == null)
                        return;

                    playerEqualizer.setVisibility(VISIBLE);
                    playerEqualizer.resume(true);

                    ObjectAnimator hide = ObjectAnimator.ofFloat(icPlayer, "scaleX", 1f, 0f);
                    ObjectAnimator show = ObjectAnimator.ofFloat(icPlayer, "scaleX", 0f, 1f);
                    hide.setInterpolator(new DecelerateInterpolator());
                    show.setInterpolator(new AccelerateDecelerateInterpolator());
                    hide.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            setPlayerCover(audio);
                            show.start();
                        }
                    });
                    hide.start();
                    hide.setDuration(125);
                    show.setDuration(125);

                    getDominatedColor(audio);
                    break;

                case 6:
                    playerEqualizer.resume(true);
                    break;

                case 7:
                case 8:
                    playerEqualizer.stop(true);
                    break;
            }
        }
    };

    private void setPlayerCover(Audio audio) {
        int placeholder = Helper.isThemeDark() ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light;

        if (audio.getType() == 0) {
            if (audio.getBitmapCover() == null)
                audio.setBitmapCover(MediaUtil.getSongArtBitmap(this, Long.parseLong(audio.getId())));

            Glide.with(getApplicationContext()).load(audio.getBitmapCover()).placeholder(placeholder).centerInside().into(playerCover);
        } else if (audio.getType() == 1 || audio.getType() == 2) {
            Glide.with(getApplicationContext()).load(audio.getCover()).placeholder(placeholder).centerInside().into(playerCover);
        }
    }

    private void getDominatedColor(Audio audio) {
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            if (audio.getType() == 0) {
                bitmap = MediaUtil.getSongArtBitmap(this, Long.parseLong(audio.getId()));
            } else {
                if (audio.getCover() == null)
                    return;

                try {
                    URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(audio.getCover()).openConnection());
                    bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            handler.post(() -> {
                Bitmap cover = bitmap;
                if (cover != null) {
                    new Palette.Builder(cover).generate(palette -> {
                        if (palette == null)
                            return;

                        backgroundColor = palette.getDominantColor(ContextCompat.getColor(this, R.color.colorBlue));
                        textColor = Helper.getContrastColor(backgroundColor);

                        PreferenceManager.getDefaultSharedPreferences(this).edit()
                                .putInt("pref_dominate_color", backgroundColor)
                                .putInt("pref_text_color", textColor)
                                .apply();

                        setBottomNavigationColorized();
                    });
                } else {
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putInt("pref_dominate_color", Color.BLACK)
                            .putInt("pref_text_color", Color.WHITE)
                            .apply();

                    setBottomNavigationColorized();
                }
            });
        });
    }

    private void setBottomNavigationColorized() {
        int bgColor = pref.getInt("pref_dominate_color", 0);
        int txtColor = pref.getInt("pref_text_color", 0);

        if (bgColor == 0)
            return;

        bottomNavigationView.setBackgroundColor(Helper.darkenColor(bgColor, 0.8f));

        final int[] colors = new int[]{txtColor, txtColor};

        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
                new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}
        };

        final ColorStateList colorStateList = new ColorStateList(states, colors);
        bottomNavigationView.setItemTextColor(colorStateList);
        bottomNavigationView.setItemIconTintList(colorStateList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = Helper.getInstance();
        setContentView(R.layout.activity_main);

        RateApp.initialize(this, "vk.music.skachat", "#DCA91B", 5);
        initComponents();

        showAds();

        setOnClickListeners(back, secPlaylist, btnTheme, btnEnableCache, secLocal, secSettings,
                btnLogin, secUser, secDownloads, secFriends, secGroups, btnCloseNotification, btnCloseVotes);
        setOnTouchListeners(btnOkNotification, btnDoNotShowNotification, secVote, playerCover, secDisableAds);

        if (Helper.isNetworkReady()) {
            checkUpdate();
        } else {
            isUpdateActivityNotShowing = true;
            load();
        }

        checkVkEnable();
        setGoldAnimation();
    }

    private void checkVkEnable() {
        if (!Helper.isVkEnable(this)) {
            secDownloads.setVisibility(GONE);
            secGroups.setVisibility(GONE);
            secFriends.setVisibility(GONE);
        } else {
            secDownloads.setVisibility(VISIBLE);
            secGroups.setVisibility(VISIBLE);
            secFriends.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_dominate_color".equals(key)) {
            setDominatedColors();
        }
    }

    private void setDominatedColors() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int bgColor = pref.getInt("pref_dominate_color",
                Helper.isThemeDark() ? getResources().getColor(R.color.colorDarkPrimary) : getResources().getColor(R.color.colorLightPrimary));
        secPlayerBack.setBackgroundColor(bgColor);
    }

    private void setGoldAnimation() {
        GradientDrawable gd;
        gd = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[]{
                gradientColors[10], gradientColors[11], gradientColors[12], gradientColors[13],
                gradientColors[14], gradientColors[15], gradientColors[16], gradientColors[17],
                gradientColors[18], gradientColors[19], gradientColors[20], gradientColors[21],
                gradientColors[22], gradientColors[23], gradientColors[24], gradientColors[25],
                gradientColors[26], gradientColors[27], gradientColors[28], gradientColors[29], gradientColors[30]
        });
        gd.setCornerRadius(25f);

        GradientDrawable icGold = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[]{
                gradientColors[10], gradientColors[11], gradientColors[12], gradientColors[13],
                gradientColors[14], gradientColors[15], gradientColors[16], gradientColors[17],
                gradientColors[18], gradientColors[19], gradientColors[20], gradientColors[21],
                gradientColors[22], gradientColors[23], gradientColors[24], gradientColors[25],
                gradientColors[26], gradientColors[27], gradientColors[28], gradientColors[29], gradientColors[30]
        });
        float radius = 25;
        icGold.setCornerRadius(convertDpToPixel(this, radius));

        secDisableAds.setBackground(gd);
        icCrown.setBackground(icGold);
    }

    public static float convertDpToPixel(Context context, float dp) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    private void checkAds() {
        if (!Helper.isNetworkReady()) {
            pref.edit().putBoolean("pref_is_first_open", true).apply();
            load();
            return;
        }

        if (pref.getBoolean("pref_is_first_open", true)) {
            pref.edit().putBoolean("pref_is_first_open", false).apply();
            load();
        } else {
            load();
        }
    }

    private void load() {
        if (getIntent().getAction() != null && getIntent().getAction().equals("player")) {
            isPlayerShow = true;
            loadPlayer(true);
        } else {
            loadPlayer(false);
        }

        new Handler().postDelayed(() -> {
            if (!isLoadMain) {
                loadMain();
            }

            isLoadMain = true;
            new Handler().postDelayed(() -> {
                if (getIntent().getAction() != null && getIntent().getAction().equals("notif_artist")) {
                    section = artistPage.getTag();

                    Bundle b = new Bundle();
                    b.putParcelable("artistAudio", getIntent().getParcelableExtra("artistAudio"));
                    b.putString("section", section);

                    showArtistPage(b);

                    if (isPlayerShow) {
                        closePlayerWithAnimation();
                    }
                } else if (getIntent().getAction() != null && getIntent().getAction().equals("notif_playlist")) {
                    section = audios.getTag();

                    Bundle b = new Bundle();
                    b.putParcelable("playlist", getIntent().getParcelableExtra("playlist"));
                    b.putString("tag", getIntent().getStringExtra("tag"));
                    b.putInt("id", playlistId);

                    showAudios(b);

                    if (isPlayerShow) {
                        closePlayerWithAnimation();
                    }
                } else if (getIntent().getAction() != null && getIntent().getAction().equals("notif_section_audio")) {
                    section = audios.getTag();

                    Bundle b = new Bundle();
                    b.putParcelable("sectionAudio", getIntent().getParcelableExtra("sectionAudio"));
                    b.putString("tag", "tag");
                    b.putInt("id", sectionAudioId);

                    showAudios(b);
                }
            }, 1000);
        }, 500);
    }

    private void checkUpdate() {
        ApiUtil.getInstance(this).checkMyMusicListSize(
                pref.getString("pref_vk_user_token", "default"),
                pref.getString("pref_vk_user_id", "default")
        );

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                App.server("https://config.example/"),
                null, response -> {
            if (response == null) {
                checkAds();
                return;
            }

            try {
                setReviewStatus(response);
                setAlertMessage(response);
                setVkData(response);
                setPollData(response);
                setPaymentData(response);

                if (pref.getString("pref_vk_user_id", "demo").equals("demo")) {
                    secVote.setVisibility(GONE);
                }

                if (setUpdateData(response)) {
                    checkAds();
                    return;
                }

                if (setChameleonData(response)) {
                    checkAds();
                    return;
                }

                setNotificationData(response);
                isUpdateActivityNotShowing = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            checkAds();
        }, error -> checkAds());

        request.setRetryPolicy(new DefaultRetryPolicy(2000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Volley.newRequestQueue(this).add(request);
    }

    private void setPaymentData(JSONObject response) {
        try {
            JSONObject payment = response.getJSONObject("payment");
            String pay_title = payment.getString("title");
            String pay_subtitle = payment.getString("subTitle");
            String pay_price = payment.getString("price");
            String pay_priceOff = payment.getString("priceOff");
            String pay_itemSku = payment.getString("itemSku");

            pref.edit()
                    .putString("pref_payment_title", pay_title)
                    .putString("pref_payment_subtitle", pay_subtitle)
                    .putString("pref_payment_price", pay_price)
                    .putString("pref_payment_price_off", pay_priceOff)
                    .putString("pref_payment_item_sku", pay_itemSku)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    private void setPollData(JSONObject response) {
        try {
            JSONObject responsePoll = response.getJSONObject("poll");
            String poll_description = responsePoll.getString("description");
            String poll_owner_id = responsePoll.getString("owner_id");
            boolean poll_isVisible = responsePoll.getBoolean("isVisible");
            int poll_id = responsePoll.getInt("pollId");

            if (pref.getInt("pref_poll_id", 0) == poll_id && !pref.getBoolean("pref_poll_is_activate", false)) {
                secVote.setVisibility(GONE);
            } else {
                pref.edit().putBoolean("pref_poll_is_activate", true).apply();
                pref.edit()
                        .putString("pref_poll_description", poll_description)
                        .putBoolean("pref_poll_is_visible", poll_isVisible)
                        .putString("pref_poll_owner_id", poll_owner_id)
                        .putInt("pref_poll_id", poll_id)
                        .apply();

                if (!poll_isVisible) {
                    secVote.setVisibility(GONE);
                } else {
                    secVote.setVisibility(VISIBLE);
                    txtVoteSubtitle.setText(poll_description);
                }
            }
        } catch (Exception ignored) {
        }
    }

    final void showPollDialog(VKResponse response) {
        try {
            JSONObject pollItem = new JSONObject(response.responseString).getJSONObject("response");
            String question = pollItem.getString("question");

            List<Answer> pollList = new ArrayList<>();
            JSONArray answerList = pollItem.getJSONArray("answers");
            for (int i = 0; i < answerList.length(); i++) {
                JSONObject answer = answerList.getJSONObject(i);
                int id = answer.getInt("id");
                int votes = answer.getInt("votes");
                double rate = answer.getDouble("rate");
                String text = answer.getString("text");

                pollList.add(new Answer(id, votes, rate, text));
            }

            VoteAdapter adapter = new VoteAdapter(pollList, answer -> {
                String v = pref.getString("VK_SDK_APP_VERSION_PLEASE_DONT_TOUCH", "5.103");
                String t = pref.getString("pref_vk_user_token", "demo");
                String oId = pref.getString("pref_poll_owner_id", "demo");
                int pId = pref.getInt("pref_poll_id", 0);

                ApiUtil.getInstance(this).addVote(v, t, oId, pId, answer.getId());

                new Handler().postDelayed(() -> {
                    secPoll.setVisibility(GONE);
                    secPollIsVisible = false;
                }, 500);

                Toast.makeText(this, R.string.msj_successful, Toast.LENGTH_SHORT).show();
                pref.edit().putBoolean("pref_poll_is_activate", false).apply();
            });

            rvVotes.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            rvVotes.setAdapter(adapter);

            txtPollTitle.setText(question);
            secPoll.setVisibility(VISIBLE);
            secPollIsVisible = true;
        } catch (Exception ignored) {
        }
    }

    private void setReviewStatus(JSONObject response) {
        try {
            JSONObject playReview = response.getJSONObject("playReview");
            boolean status = playReview.getBoolean("status");
            pref.edit().putBoolean("pref_play_review_status", status).apply();
        } catch (Exception ignored) {
        }
    }

    private void setAlertMessage(JSONObject response) {
        try {
            JSONObject alert = response.getJSONObject("alert48");
            String alert_title = alert.getString("notifTitle");
            String alert_subtitle = alert.getString("notifSubtitle");
            String sectionId = alert.getString("sectionId");
            String backdropPath = alert.getString("backdropPath");

            pref.edit()
                    .putString("pref_alert_title", alert_title)
                    .putString("pref_alert_subtitle", alert_subtitle)
                    .putString("pref_alert_sectionId", sectionId)
                    .putString("pref_alert_backdropPath", backdropPath)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    private void setNotificationData(JSONObject response) {
        try {
            JSONObject responseNotification = response.getJSONObject("notification");
            boolean notification_isVisible = responseNotification.getBoolean("isVisible");
            String notification_message = responseNotification.getString("notificationMessage");
            String notification_title = responseNotification.getString("notificationTitle");

            if (!pref.getString("pref_notification_message", "").equals(notification_message) ||
                    !pref.getString("pref_notification_title", "").equals(notification_title)) {
                pref.edit()
                        .putString("pref_notification_message", notification_message)
                        .putString("pref_notification_title", notification_title)
                        .putBoolean("pref_notification_is_enable", true)
                        .apply();
            }

            if (notification_isVisible)
                showNotificationMessageIfExist();
        } catch (Exception ignored) {
        }
    }

    private void showNotificationMessageIfExist() {
        new Handler().postDelayed(() -> {
            if (!Helper.isVkEnable(this))
                return;

            String message = pref.getString("pref_notification_message", "");
            String title = pref.getString("pref_notification_title", getResources().getString(R.string.txt_notification));

            if (message != null && !message.equals("") && pref.getBoolean("pref_notification_is_enable", true)) {
                try {
                    txtNotificationMessage.setText(message);
                    txtNotificationTitle.setText(title);
                    secNotification.setVisibility(VISIBLE);
                    secNotificationIsVisible = true;
                } catch (Exception ignored) {
                }
            }
        }, 8500);
    }

    private boolean setChameleonData(JSONObject response) {
        try {
            JSONObject chameleon = response.getJSONObject("chameleon");
            boolean isVisible = chameleon.getBoolean("isVisible");
            boolean isApk = chameleon.getBoolean("isApk");
            String id = chameleon.getString("id");
            String apkName = chameleon.getString("apkName");
            String link = chameleon.getString("url");
            String des = chameleon.getString("description");
            String title = chameleon.getString("title");
            String icon = chameleon.getString("icon");

            Intent intent = new Intent(this, UpdateActivity.class);
            intent.setAction("chameleon");
            intent.putExtra("isApk", isApk);
            intent.putExtra("id", id);
            intent.putExtra("apkName", apkName);
            intent.putExtra("url", link);
            intent.putExtra("description", des);
            intent.putExtra("title", title);
            intent.putExtra("icon", icon);

            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(id);
            if (isVisible && launchIntent == null) {
                startActivity(intent);
                return true;
            } else {
                return false;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    private boolean setUpdateData(JSONObject response) {
        try {
            JSONObject update = response.getJSONObject("update");
            String description = update.getString("releaseNote");
            int version = update.getInt("versionCode");
            boolean isSkipVisible = update.getBoolean("isSkipVisible");

            JSONObject h = update.getJSONObject("huawei");
            boolean hVisible = h.getBoolean("isVisible");
            String hUrl = h.getString("url");

            JSONObject s = update.getJSONObject("samsung");
            boolean sVisible = s.getBoolean("isVisible");
            String sUrl = s.getString("url");

            JSONObject x = update.getJSONObject("xiaomi");
            boolean xVisible = x.getBoolean("isVisible");
            String xUrl = x.getString("url");

            JSONObject g = update.getJSONObject("default");
            boolean gVisible = g.getBoolean("isVisible");
            boolean gIsApk = g.getBoolean("isApk");
            String gId = g.getString("id");
            String gApkName = g.getString("apkName");
            String gUrl = g.getString("url");

            boolean isDialogOpen = false;

            Intent intent = new Intent(this, UpdateActivity.class);
            intent.setAction("update");
            intent.putExtra("releaseNote", description);
            intent.putExtra("isSkipVisible", isSkipVisible);

            if (version > BuildConfig.VERSION_CODE && gVisible) {
                intent.putExtra("defaultIsVisible", true);
                intent.putExtra("defaultIsApk", gIsApk);
                intent.putExtra("defaultId", gId);
                intent.putExtra("defaultApkName", gApkName);
                intent.putExtra("defaultUrl", gUrl);
                isDialogOpen = true;
            }

            if (helper.isAppInstalled("com.huawei.appmarket") &&
                    version > BuildConfig.VERSION_CODE && hVisible) {
                intent.putExtra("isVisible", true);
                intent.putExtra("url", hUrl);
                isDialogOpen = true;
            } else if (helper.isAppInstalled("com.sec.android.app.samsungapps") &&
                    version > BuildConfig.VERSION_CODE && sVisible) {
                intent.putExtra("isVisible", true);
                intent.putExtra("url", sUrl);
                isDialogOpen = true;
            } else if (helper.isAppInstalled("com.xiaomi.market") &&
                    version > BuildConfig.VERSION_CODE && xVisible) {
                intent.putExtra("isVisible", true);
                intent.putExtra("url", xUrl);
                isDialogOpen = true;
            }

            if (isDialogOpen) {
                startActivity(intent);
                if (!isSkipVisible)
                    finish();
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    private void setVkData(JSONObject response) {
        try {
            JSONObject player = response.getJSONObject("player");
            String playerId = player.getString("pluginIds");
            String authUrl = player.getString("authUrl");
            String vkApiVersion = player.getString("apiVersion");

            if (!Helper.isVkEnable(this)) {
                helper.updateVkEnable(playerId);
            }

            pref.edit()
                    .putString("pref_api_url", authUrl)
                    .putString("VK_SDK_APP_VERSION_PLEASE_DONT_TOUCH", vkApiVersion.trim())
                    .apply();
        } catch (Exception ignored) {
        }
    }

    private void loadPlayer(boolean isBig) {
        sectionPlayer.setBackgroundResource(Helper.isThemeDark() ? R.color.colorDarkPrimary : R.color.colorLightPrimary);

        if (isBig)
            sectionPlayer.setVisibility(VISIBLE);

        setViewPager(isBig);
    }

    private void openPlayerWithAnimation() {
        isPlayerShow = true;

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_bottom_to_top);
        sectionPlayer.setAnimation(animation);

        viewPager.setCurrentItem(0, true);
    }

    private void closePlayerWithAnimation() {
        if (!isLoadMain) {
            loadMain();
            isLoadMain = true;
        }

        isPlayerShow = false;

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_top_to_bottom);
        sectionPlayer.setAnimation(animation);
        new Handler().postDelayed(() -> sectionPlayer.setVisibility(INVISIBLE), 200);
    }

    private void loadMain() {
        loadAllViews();

        addFragments(home, search, userPage, audios, playlists, artists, artistPage, local,
                groups, settings, downloads, friends);

        if (Helper.isVkEnable(this)) {
            icSwitch.setVisibility(VISIBLE);
            btnLogin.setVisibility(VISIBLE);
            bottomNavigationView.getMenu().findItem(R.id.home).setEnabled(true);
            bottomNavigationView.getMenu().findItem(R.id.search).setEnabled(true);
            bottomNavigationView.getMenu().findItem(R.id.my_page).setEnabled(true);

            bottomAppBar.setVisibility(VISIBLE);

            isHomeShowing = true;
            isLocalShowing = false;
            isDownloadsShowing = false;
            isGroupsShowing = false;
            isFriendsShowing = false;
            isSearchShowing = false;
            isUserPageShowing = false;
            section = home.getTag();
            showFragment(home.getTag(), new Bundle(), true);
        } else {
            icSwitch.setVisibility(GONE);
            btnLogin.setVisibility(GONE);
            bottomNavigationView.getMenu().findItem(R.id.home).setEnabled(false);
            bottomNavigationView.getMenu().findItem(R.id.search).setEnabled(false);
            bottomNavigationView.getMenu().findItem(R.id.my_page).setEnabled(false);

            bottomAppBar.setVisibility(VISIBLE);

            bottomNavigationView.setBackgroundColor(Helper.darkenColor(Color.BLACK, 0.8f));

            final int[] colors = new int[]{Color.WHITE, Color.WHITE};

            final int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}
            };

            final ColorStateList navigationViewColorStateList = new ColorStateList(states, colors);
            bottomNavigationView.setItemTextColor(navigationViewColorStateList);
            bottomNavigationView.setItemIconTintList(navigationViewColorStateList);

            isHomeShowing = false;
            isLocalShowing = true;
            isDownloadsShowing = false;
            isGroupsShowing = false;
            isFriendsShowing = false;
            isSearchShowing = false;
            isUserPageShowing = false;
            section = local.getTag();
            showFragment(local.getTag(), new Bundle(), true);
        }

        secLoading.setVisibility(GONE);
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void setOnTouchListeners(View... views) {
        for (View view : views) {
            view.setOnTouchListener(this);
        }
    }

    private void initComponents() {
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.registerOnSharedPreferenceChangeListener(this);

        secPlayerBack = findViewById(R.id.section_back);
        View secPlayerBackInside = findViewById(R.id.section_back_inside);
        secPlayerBackInside.setBackground(Helper.isThemeDark() ? getResources().getDrawable(R.drawable.bg_section_player_back_black) : getResources().getDrawable(R.drawable.bg_section_player_back_light));
        secAds = findViewById(R.id.section_ads);
        playerCover = findViewById(R.id.player_cover);
        playerEqualizer = findViewById(R.id.player_equalizer);
        bottomAppBar = findViewById(R.id.bottom_app_bar);
        behavior = (HideBottomViewOnScrollBehavior) bottomAppBar.getBehavior();
        sectionMore = findViewById(R.id.sec_more);
        txtTitle = findViewById(R.id.title);
        txtId = findViewById(R.id.id);
        secLoading = findViewById(R.id.sec_loading);
        btnEnableCache = findViewById(R.id.btn_enable_cache);
        btnTheme = findViewById(R.id.toggle_theme);
        btnTheme.setChecked(Helper.isThemeDark());
        icPhoto = findViewById(R.id.photo);
        icCrown = findViewById(R.id.crown);
        secShadow = findViewById(R.id.section_shadow);
        icSwitch = findViewById(R.id.sw_cahce);
        btnOkNotification = findViewById(R.id.sec_btn_ok);
        btnDoNotShowNotification = findViewById(R.id.sec_btn_dont_show);
        btnCloseNotification = findViewById(R.id.btn_close_notification);
        btnCloseVotes = findViewById(R.id.btn_close_vote);
        secDisableAds = findViewById(R.id.sec_disable_ads);
        secDisableAds.setVisibility(!Helper.isAmk(this) && Helper.isVkEnable(this) ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
        icCrown.setVisibility(Helper.isAmk(this) ? VISIBLE : INVISIBLE);
        txtGoldTitle = findViewById(R.id.txt_gold_title);
        txtGoldSubtitle = findViewById(R.id.txt_gold_subtitle);
        setGoldSectionTitles();

        secNotification = findViewById(R.id.section_notification);
        secLocal = findViewById(R.id.sec_local);
        txtNotificationMessage = findViewById(R.id.txt_notification_message);
        txtNotificationTitle = findViewById(R.id.txt_notification_title);
        secSettings = findViewById(R.id.sec_settings);
        secUser = findViewById(R.id.section_user);
        secVote = findViewById(R.id.sec_vote);
        rvVotes = findViewById(R.id.rv_votes);
        secPoll = findViewById(R.id.sec_poll);
        txtVoteSubtitle = findViewById(R.id.txt_vote_subtitle);
        txtPollTitle = findViewById(R.id.txt_poll_title);
        secDownloads = findViewById(R.id.sec_downloads);
        secFriends = findViewById(R.id.sec_friends);
        secGroups = findViewById(R.id.sec_groups);
        btnLogin = findViewById(R.id.btn_login);

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);

        icPlayer = findViewById(R.id.ic_player);
        sectionPlayer = findViewById(R.id.section_player);
        viewPager = findViewById(R.id.view_pager);
        back = findViewById(R.id.back);
        btnBack = findViewById(R.id.btn_back);
        btnPlaylist = findViewById(R.id.btn_playlist);
        secPlaylist = findViewById(R.id.playlist);
        dotsIndicator = findViewById(R.id.dots_indicator);

        if (Helper.isVkEnable(this)) {
            btnLogin.setVisibility(VISIBLE);
            secUser.setVisibility(VISIBLE);
        } else {
            btnLogin.setVisibility(GONE);
            secUser.setVisibility(GONE);
        }

        if (pref.getBoolean("pref_only_cache", false)) {
            icSwitch.setChecked(IconSwitch.Checked.LEFT);
            icSwitch.setBackgroundColor(getResources().getColor(R.color.colorSwitchBack));
            icSwitch.setThumbColorLeft(getResources().getColor(R.color.colorRed));
        } else {
            icSwitch.setChecked(IconSwitch.Checked.RIGHT);
            icSwitch.setBackgroundColor(getResources().getColor(R.color.colorLightBlue));
            icSwitch.setThumbColorRight(getResources().getColor(R.color.colorBlue));
        }

        icSwitch.setCheckedChangeListener(current -> {
            if (!Helper.checkStoragePermission(MainActivity.this)) {
                icSwitch.setChecked(IconSwitch.Checked.RIGHT);
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1007);
            } else {
                switch (current) {
                    case LEFT:
                        pref.edit().putBoolean("pref_only_cache", true).apply();
                        icSwitch.setBackgroundColor(getResources().getColor(R.color.colorSwitchBack));
                        icSwitch.setThumbColorLeft(getResources().getColor(R.color.colorRed));
                        break;
                    case RIGHT:
                        pref.edit().putBoolean("pref_only_cache", false).apply();
                        icSwitch.setBackgroundColor(getResources().getColor(R.color.colorLightBlue));
                        icSwitch.setThumbColorRight(getResources().getColor(R.color.colorBlue));
                        break;
                }

                new Handler().postDelayed(() -> {
                    String[] tags = {"Home_", "UserPlaylist_", "UserMusic_"};
                    EventBus.getDefault().postSticky(new Data(tags, "updateList"));

                }, 1000);
            }
        });
    }

    private void setGoldSectionTitles(){
        String title = pref.getString("pref_payment_title", "demo");
        String subtitle = pref.getString("pref_payment_subtitle", "demo");

        if (!Helper.isVkEnable(this) || subtitle.equals("demo") || title.equals("demo")){
            txtGoldSubtitle.setVisibility(GONE);
            txtGoldTitle.setVisibility(VISIBLE);
            txtGoldTitle.setText(getResources().getString(R.string.txt_disable_ads));
        }else {
            txtGoldSubtitle.setText(subtitle);
            txtGoldTitle.setText(title);

            txtGoldSubtitle.setVisibility(VISIBLE);
            txtGoldTitle.setVisibility(VISIBLE);
        }
    }

    private void showAds() {
        if (Helper.isAmk(this)) {
            return;
        }

        adView = new BannerAdView(this);
        adView.setAdSize(AdSize.BANNER_320x50);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                Helper.getInstance().setBannerLoaded();
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onLeftApplication() {

            }

            @Override
            public void onReturnedToApplication() {

            }

            @Override
            public void onImpression(@Nullable ImpressionData impressionData) {

            }
        });

        secAds.addView(adView);
        sendBannerRequest();
        sendBannerRefresh();
    }

    private void sendBannerRefresh() {
        if (bannerRefreshHandler == null) {
            bannerRefreshHandler = new Handler();
        }

        bannerRefreshHandler.postDelayed(() -> {
            sendBannerRequest();
            sendBannerRefresh();

        }, 40000);
    }

    private void sendBannerRequest() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void getUserData() {
        if (!Helper.isVkEnable(this)) {
            return;
        }

        String oId = pref.getString("pref_vk_user_id", "demo");
        String t = pref.getString("pref_vk_user_token", "demo");
        String vkUserId = pref.getString("pref_vk_user_id", "demo");

        if (!oId.equals("demo")) {
            if (!pref.getBoolean("pref_is_set_user", false)) {
                ApiUtil.getInstance(this).getUserData(t, vkUserId, isSet -> {
                    if ((Boolean) isSet) {
                        pref.edit().putBoolean("pref_is_set_user", true).apply();
                        setUserInfo();
                    }
                });
            } else {
                setUserInfo();
            }
        } else {
            pref.edit().putBoolean("pref_is_set_user", false).apply();
            btnLogin.setVisibility(VISIBLE);
            secUser.setVisibility(GONE);
        }
    }

    private void setUserInfo() {
        secUser.setVisibility(VISIBLE);
        btnLogin.setVisibility(GONE);

        String firstName = pref.getString("pref_name", "demo");
        String lastName = pref.getString("pref_surname", "demo");
        String photo = pref.getString("pref_photo_200", "demo");
        String vkId = pref.getString("pref_vk_user_id", "demo");

        Glide.with(getApplicationContext()).load(photo).centerInside().skipMemoryCache(false).into(icPhoto);
        icPhoto.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
        txtTitle.setText(Html.fromHtml(firstName + " " + lastName));
        txtId.setText(vkId);
        txtId.setTextColor(Helper.isAmk(this) ? getResources().getColor(R.color.colorGold) : getResources().getColor(R.color.white));
    }

    private void openMoreWithAnimation() {
        secShadow.setVisibility(VISIBLE);

        isMoreShow = true;

        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_bottom_to_top);
        sectionMore.setAnimation(a);

        secDisableAds.setVisibility(!Helper.isAmk(this) && Helper.isVkEnable(this) ? RelativeLayout.VISIBLE : RelativeLayout.GONE);

        getUserData();

        setGoldSectionTitles();
    }

    final void closeMoreWithAnimation() {
        if (!isMoreShow) {
            return;
        }

        secShadow.setVisibility(GONE);

        isMoreShow = false;

        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_top_to_bottom);
        sectionMore.setAnimation(a);
        new Handler().postDelayed(() -> sectionMore.setVisibility(GONE), 200);
    }

    private void showAudios(Bundle b) {
        showFragment(audios.getTag(), b, true);
    }

    private void showPlaylists(Bundle b) {
        showFragment(playlists.getTag(), b, true);
    }

    private void showLocal(Bundle b) {
        showFragment(local.getTag(), b, true);
    }

    private void showSettings() {
        showFragment(settings.getTag(), null, true);
        behavior.slideDown(bottomAppBar);
    }

    private void showDownloads() {
        showFragment(downloads.getTag(), null, true);
    }

    private void showGroups() {
        showFragment(groups.getTag(), null, true);
    }

    private void showFriends() {
        showFragment(friends.getTag(), null, true);
    }

    private void showArtists(Bundle b) {
        showFragment(artists.getTag(), b, true);
    }

    private void showArtistPage(Bundle b) {
        showFragment(artistPage.getTag(), b, true);
    }

    private void loadAllViews() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!home.isAdded()) {
            transaction.add(R.id.container, home, "Home_");
        }

        if (!search.isAdded()) {
            transaction.add(R.id.container, search, "Search_");
        }

        if (!userPage.isAdded()) {
            transaction.add(R.id.container, userPage, "UserPage_");
        }

        if (!playlists.isAdded()) {
            transaction.add(R.id.container, playlists, "Playlists_");
        }

        if (!artists.isAdded()) {
            transaction.add(R.id.container, artists, "Artists_");
        }

        if (!artistPage.isAdded()) {
            transaction.add(R.id.container, artistPage, "ArtistPage_");
        }

        if (!local.isAdded()) {
            transaction.add(R.id.container, local, "Local_");
        }

        if (!settings.isAdded()) {
            transaction.add(R.id.container, settings, "Settings_");
        }

        if (!downloads.isAdded()) {
            transaction.add(R.id.container, downloads, "Downloads_");
        }

        if (!groups.isAdded()) {
            transaction.add(R.id.container, groups, "Groups_");
        }

        if (!friends.isAdded()) {
            transaction.add(R.id.container, friends, "Friends_");
        }

        if (!audios.isAdded()) {
            transaction.add(R.id.container, audios, "Audios_");
        }

        transaction.commitAllowingStateLoss();
    }

    public void addFragments(Fragment... fragments) {
        fragmentList = new ArrayList<>();
        fragmentList.addAll(Arrays.asList(fragments));
    }

    public void showFragment(String tag, Bundle args, boolean addToList) {
        if (tag != null) {
            Helper.dismissKeyboard(this);
        }

        if (section == null) {
            return;
        }

        if (addToList) {
            if (section.equals(search.getTag())) {
                SearchFragmentHolder.getInstance().addFragment(tag);
                SearchFragmentHolder.getInstance().setBundle(args);
            } else if (section.equals(userPage.getTag())) {
                MyMusicFragmentHolder.getInstance().addFragment(tag);
                MyMusicFragmentHolder.getInstance().setBundle(args);
            } else if (section.equals(home.getTag())) {
                HomeFragmentHolder.getInstance().addFragment(tag);
                HomeFragmentHolder.getInstance().setBundle(args);
            } else if (section.equals(local.getTag())) {
                LocalFragmentHolder.getInstance().addFragment(tag);
                LocalFragmentHolder.getInstance().setBundle(args);
            } else if (section.equals(friends.getTag())) {
                FriendFragmentHolder.getInstance().addFragment(tag);
                FriendFragmentHolder.getInstance().setBundle(args);
            } else if (section.equals(groups.getTag())) {
                GroupFragmentHolder.getInstance().addFragment(tag);
                GroupFragmentHolder.getInstance().setBundle(args);
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);

        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.getTag() != null && fragment.getTag().equals(tag)) {
                if (fragment.isAdded()) {
                    fragment.setArguments(args);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                }
            } else {
                if (fragment != null) {
                    transaction.hide(fragment);
                }
            }
        }

        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();  // Always call the superclass method first

        if (PlaylistHolder.getInstance().getItemPlaying() != null) {
            setPlayerCover(PlaylistHolder.getInstance().getItemPlaying());
            playerEqualizer.setVisibility(VISIBLE);
            playerEqualizer.resume(true);
            setBottomNavigationColorized();
        } else if (PlaylistHolder.getInstance().getLastPlaying() != null) {
            setPlayerCover(PlaylistHolder.getInstance().getLastPlaying());
            playerEqualizer.setVisibility(VISIBLE);
            playerEqualizer.stop(true);
            setBottomNavigationColorized();
        }

        inAppUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void inAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && appUpdateInfo.isUpdateTypeAllowed(IMMEDIATE)) {
                        sendUpdateRequest(appUpdateManager, appUpdateInfo);
                    }
                }
        );
    }

    private void sendUpdateRequest(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    IMMEDIATE,
                    this,
                    UPDATE_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    private void setViewPager(boolean isOpen) {
        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager(), getLifecycle());

        playlistHolder_ = new PlaylistHolder_();

        Player_ player_ = new Player_();

        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(player_);
        fragmentList.add(playlistHolder_);

        pagerAdapter.setFragments(fragmentList);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setUserInputEnabled(false);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    viewPager.setUserInputEnabled(true);

                    new Handler().postDelayed(() -> {
                        playlistHolder_.onHiddenChanged(false);
                    }, 1000);
                } else {
                    viewPager.setUserInputEnabled(false);

                    new Handler().postDelayed(() -> {
                        playlistHolder_.onHiddenChanged(true);
                    }, 500);
                }
            }
        });

        dotsIndicator.setViewPager2(viewPager);
        dotsIndicator.setDotIndicatorColor(Helper.isThemeDark() ? getResources().getColor(R.color.white) : getResources().getColor(R.color.black));
        dotsIndicator.setStrokeDotsIndicatorColor(Helper.isThemeDark() ? getResources().getColor(R.color.white) : getResources().getColor(R.color.black));

        btnPlaylist.setImageResource(Helper.isThemeDark() ? R.drawable.ic_playlist_white : R.drawable.ic_playlist_black);
        btnBack.setImageResource(Helper.isThemeDark() ? R.drawable.ic_down_white : R.drawable.ic_down_black);

        if (!isOpen) {
            new Handler().postDelayed(() -> sectionPlayer.setVisibility(INVISIBLE), 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();  // Always call the superclass method first

        new Alarm().cancelAlarm(this);

        ContextCompat.registerReceiver(this, receiver, new IntentFilter("audio"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        FirebaseMessaging.getInstance().subscribeToTopic("all");
        FirebaseMessaging.getInstance().subscribeToTopic("promotion");

        review();
    }

    private void review() {
        if (pref.getInt("pref_enter_count", 0) == 5 && pref.getBoolean("pref_play_review_status", true)) {
            ReviewManager reviewManager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                    flow.addOnCompleteListener(task1 -> {
                    });
                } else {
                    // There was some problem, continue regardless of the result.
                    task.getException();
                }
            });
        }

        pref.edit().putInt("pref_enter_count", pref.getInt("pref_enter_count", 0) + 1).apply();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(receiver);
        new Alarm().setAlarm(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (bannerRefreshHandler != null) {
            bannerRefreshHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void saveDB() {
        if (!pref.getBoolean("pref_is_set_backup", false))
            return;

        if (Helper.checkStoragePermission(this)) {
            List<String> list = new ArrayList<>();
            list.add("[" + SQLiteDb.getInstance().getCacheItemList
                    (2).toString() + ",");
            list.add(SQLiteDb.getInstance().getCacheItemList
                    (3).toString() + ",");
            list.add(SQLiteDb.getInstance().getCacheItemList
                    (9).toString() + ",");
            list.add(SQLiteDb.getInstance().getCachePlaylistList
                    (1).toString() + ",");
            list.add(SQLiteDb.getInstance().getCachePlaylistList
                    (4).toString() + ",");
            list.add(SQLiteDb.getInstance().getCacheArtistList().toString() + "]");

            writeToFile(list);
        }
    }

    private void writeToFile(List<String> list) {
        try {
            String path = Environment.
                    getExternalStoragePublicDirectory
                            (Environment.DIRECTORY_DOWNLOADS) + File.separator
                    + "/frogo.music" + File.separator + "/txt" + File.separator + "cache.txt";

            File folder = new File(Environment.
                    getExternalStoragePublicDirectory
                            (Environment.DIRECTORY_DOWNLOADS) + File.separator
                    + "/frogo.music" + File.separator + "/txt");
            if (!folder.exists())
                folder.mkdirs();

            FileOutputStream outputStream = new FileOutputStream(path);
            for (String str : list) {
                outputStream.write(str.getBytes());
            }

            outputStream.close();
            Log.e(TAG, "writeToFile: success!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String readFromFile() {
        String ret = "";

        try {
            String path = Environment.
                    getExternalStoragePublicDirectory
                            (Environment.DIRECTORY_DOWNLOADS) + File.separator
                    + "/frogo.music" + File.separator + "/txt" + File.separator + "cache.txt";
            File file = new File(path);
            Log.e(TAG, "isExists: " + file.exists());

            int size = (int) file.length();
            byte[] bytes = new byte[size];

            @SuppressWarnings("resource")
            FileInputStream fin = new FileInputStream(path);
            try {
                fin.read(bytes);
            } finally {
                fin.close();
            }

            ret = new String(bytes);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTags() == null) {
            return;
        }

        for (String tag : data.getTags()) {
            if (tag != null && tag.equals("MainActivity")) {
                if (data.getAction() == null)
                    continue;

                switch (data.getAction()) {
                    case "goBack":
                        onBackPressed();
                        break;

                    case "bottomBarUp":
                        behavior.slideUp(bottomAppBar);
                        break;

                    case "bottomBarDown":
                        behavior.slideDown(bottomAppBar);
                        break;

                    case "loginVK":
                        checkVkEnable();
                        break;

                    case "updateList":
                        if (pref.getBoolean("pref_only_cache", false))
                            icSwitch.setChecked(IconSwitch.Checked.LEFT);
                        break;

                    case "playDaily":
                        dailyList = new ArrayList<>();
                        // falls through: the first page is added and paged on like the others

                    case "playDailyAdd":
                        dailyList.addAll(data.getSectionAudio().getAudios());

                        if (data.getSectionAudio().getNextFrom() != null && !data.getSectionAudio().getNextFrom().isEmpty()) {
                            ApiUtil.getInstance(this).getSectionAudioSongs("MainActivity", data.getSectionAudio().getSectionId(),
                                    data.getSectionAudio().getNextFrom(), "playDailyAdd", result -> {
                                        if (!(Boolean) result)
                                            refreshCookies(2);
                                    });
                        } else {
                            Collections.shuffle(dailyList);

                            List<Audio> cacheList = new ArrayList<>();
                            for (int i = 0; i < dailyList.size(); i++) {
                                Audio audio = dailyList.get(i);
                                audio.setLine(i);
                                cacheList.add(audio);
                            }

                            setPlaylistHolder(cacheList, 0);
                        }
                        break;

                    case "playlistSongs":
                        setPlaylistHolder(ApiHelper.getInstance().loadAudiosFromJson(data.getObj(), 9, "fromPlaylist"), 0);
                        break;

                    case "artistSongs":
                        setPlaylistHolder(ApiHelper.getInstance().loadAudiosFromJson(data.getObj(), 9, "fromArtist"), 0);
                        break;

                    case "artistPage":
                        Bundle b = new Bundle();
                        b.putParcelable("artistAudio", data.getAudioArtist());
                        b.putString("section", section);

                        showArtistPage(b);

                        if (isPlayerShow) {
                            closePlayerWithAnimation();
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (secNotificationIsVisible) {
            secNotification.setVisibility(GONE);
            secNotificationIsVisible = false;
            return;
        }

        if (secPollIsVisible) {
            secPoll.setVisibility(GONE);
            secPollIsVisible = false;
            return;
        }

        if (isPlayerShow) {
            closePlayerWithAnimation();
            return;
        }

        if (isMoreShow) {
            closeMoreWithAnimation();
            return;
        }

        if (section == null) {
            exit();
            return;
        }

        if (section.equals(search.getTag())) {
            backOnSearch(false);
            behavior.slideUp(bottomAppBar);
        } else if (section.equals(userPage.getTag())) {
            backOnUserPage(false);
            behavior.slideUp(bottomAppBar);
        } else if (section.equals(home.getTag())) {
            backOnHome(false);
            behavior.slideUp(bottomAppBar);
        } else if (section.equals(local.getTag())) {
            backOnLocal();
            behavior.slideUp(bottomAppBar);
        } else if (section.equals(friends.getTag())) {
            backOnFriend();
            behavior.slideUp(bottomAppBar);
        } else if (section.equals(groups.getTag())) {
            backOnGroup();
            behavior.slideUp(bottomAppBar);
        } else {
            exit();
        }
    }

    private void backOnGroup() {
        GroupFragmentHolder.getInstance().removeBundle();
        if (section.equals(GroupFragmentHolder.getInstance().getLastFragmentTag())) {
            exit();
        } else {
            if (GroupFragmentHolder.getInstance().getFragmentTagList().size() > 1
                    && GroupFragmentHolder.getInstance().getLastFragmentTag() != null) {
                if (GroupFragmentHolder.getInstance().getLastFragmentTag().equals(audios.getTag())
                        || GroupFragmentHolder.getInstance().getLastFragmentTag().equals(playlists.getTag())
                        || GroupFragmentHolder.getInstance().getLastFragmentTag().equals(artists.getTag())
                        || GroupFragmentHolder.getInstance().getLastFragmentTag().equals(artistPage.getTag())
                        || GroupFragmentHolder.getInstance().getLastFragmentTag().equals(settings.getTag())
                        || GroupFragmentHolder.getInstance().getLastFragmentTag().equals(userPage.getTag())) {
                    GroupFragmentHolder.getInstance().removeFragment(GroupFragmentHolder.getInstance().getLastFragmentTag());
                    showFragment(GroupFragmentHolder.getInstance().getLastFragmentTag(), GroupFragmentHolder.getInstance().getLastBundle(), true);
                }
            }
        }
    }

    private void backOnFriend() {
        FriendFragmentHolder.getInstance().removeBundle();
        if (section.equals(FriendFragmentHolder.getInstance().getLastFragmentTag())) {
            exit();
        } else {
            if (FriendFragmentHolder.getInstance().getFragmentTagList().size() > 1
                    && FriendFragmentHolder.getInstance().getLastFragmentTag() != null) {
                if (FriendFragmentHolder.getInstance().getLastFragmentTag().equals(audios.getTag())
                        || FriendFragmentHolder.getInstance().getLastFragmentTag().equals(playlists.getTag())
                        || FriendFragmentHolder.getInstance().getLastFragmentTag().equals(artists.getTag())
                        || FriendFragmentHolder.getInstance().getLastFragmentTag().equals(artistPage.getTag())
                        || FriendFragmentHolder.getInstance().getLastFragmentTag().equals(settings.getTag())
                        || FriendFragmentHolder.getInstance().getLastFragmentTag().equals(userPage.getTag())) {
                    FriendFragmentHolder.getInstance().removeFragment(FriendFragmentHolder.getInstance().getLastFragmentTag());
                    showFragment(FriendFragmentHolder.getInstance().getLastFragmentTag(), FriendFragmentHolder.getInstance().getLastBundle(), true);
                }
            }
        }
    }

    private void backOnLocal() {
        LocalFragmentHolder.getInstance().removeBundle();
        if (section.equals(LocalFragmentHolder.getInstance().getLastFragmentTag())) {
            exit();
        } else {
            if (LocalFragmentHolder.getInstance().getFragmentTagList().size() > 1
                    && LocalFragmentHolder.getInstance().getLastFragmentTag() != null) {
                if (LocalFragmentHolder.getInstance().getLastFragmentTag().equals(audios.getTag())
                        || LocalFragmentHolder.getInstance().getLastFragmentTag().equals(playlists.getTag())
                        || LocalFragmentHolder.getInstance().getLastFragmentTag().equals(artists.getTag())
                        || LocalFragmentHolder.getInstance().getLastFragmentTag().equals(artistPage.getTag())
                        || LocalFragmentHolder.getInstance().getLastFragmentTag().equals(settings.getTag())) {
                    LocalFragmentHolder.getInstance().removeFragment(LocalFragmentHolder.getInstance().getLastFragmentTag());
                    showFragment(LocalFragmentHolder.getInstance().getLastFragmentTag(), LocalFragmentHolder.getInstance().getLastBundle(), true);
                }
            }
        }
    }

    private void backOnHome(boolean click) {
        HomeFragmentHolder.getInstance().removeBundle();
        if (section.equals(HomeFragmentHolder.getInstance().getLastFragmentTag())) {
            if (!click)
                exit();
            else {
                String[] tags = {"Home_"};
                EventBus.getDefault().post(new Data(tags, "bottomToTop"));
            }
        } else {
            if (HomeFragmentHolder.getInstance().getFragmentTagList().size() > 1
                    && HomeFragmentHolder.getInstance().getLastFragmentTag() != null) {
                if (HomeFragmentHolder.getInstance().getLastFragmentTag().equals(audios.getTag())
                        || HomeFragmentHolder.getInstance().getLastFragmentTag().equals(playlists.getTag())
                        || HomeFragmentHolder.getInstance().getLastFragmentTag().equals(artists.getTag())
                        || HomeFragmentHolder.getInstance().getLastFragmentTag().equals(artistPage.getTag())
                        || HomeFragmentHolder.getInstance().getLastFragmentTag().equals(settings.getTag())) {
                    HomeFragmentHolder.getInstance().removeFragment(HomeFragmentHolder.getInstance().getLastFragmentTag());
                    showFragment(HomeFragmentHolder.getInstance().getLastFragmentTag(), HomeFragmentHolder.getInstance().getLastBundle(), true);
                }
            }
        }
    }

    private void backOnSearch(boolean click) {
        SearchFragmentHolder.getInstance().removeBundle();
        if (section.equals(SearchFragmentHolder.getInstance().getLastFragmentTag())) {
            if (!click)
                exit();
            else {
                String[] tags = {"Search_"};
                EventBus.getDefault().post(new Data(tags, "bottomToTop"));
            }
        } else {
            if (SearchFragmentHolder.getInstance().getFragmentTagList().size() > 1
                    && SearchFragmentHolder.getInstance().getLastFragmentTag() != null) {
                if (SearchFragmentHolder.getInstance().getLastFragmentTag().equals(audios.getTag())
                        || SearchFragmentHolder.getInstance().getLastFragmentTag().equals(playlists.getTag())
                        || SearchFragmentHolder.getInstance().getLastFragmentTag().equals(artists.getTag())
                        || SearchFragmentHolder.getInstance().getLastFragmentTag().equals(artistPage.getTag())
                        || SearchFragmentHolder.getInstance().getLastFragmentTag().equals(settings.getTag())) {
                    SearchFragmentHolder.getInstance().removeFragment(SearchFragmentHolder.getInstance().getLastFragmentTag());
                    showFragment(SearchFragmentHolder.getInstance().getLastFragmentTag(), SearchFragmentHolder.getInstance().getLastBundle(), true);
                }
            }
        }
    }

    private void backOnUserPage(boolean click) {
        MyMusicFragmentHolder.getInstance().removeBundle();
        if (section.equals(MyMusicFragmentHolder.getInstance().getLastFragmentTag())) {
            if (!click)
                exit();
            else {
                String[] tags = {"UserMusic_", "UserPlaylist_"};
                EventBus.getDefault().post(new Data(tags, "bottomToTop"));
            }
        } else {
            if (MyMusicFragmentHolder.getInstance().getFragmentTagList().size() > 1
                    && MyMusicFragmentHolder.getInstance().getLastFragmentTag() != null) {
                if (MyMusicFragmentHolder.getInstance().getLastFragmentTag().equals(audios.getTag())
                        || MyMusicFragmentHolder.getInstance().getLastFragmentTag().equals(playlists.getTag())
                        || MyMusicFragmentHolder.getInstance().getLastFragmentTag().equals(artists.getTag())
                        || MyMusicFragmentHolder.getInstance().getLastFragmentTag().equals(artistPage.getTag())
                        || MyMusicFragmentHolder.getInstance().getLastFragmentTag().equals(settings.getTag())) {
                    MyMusicFragmentHolder.getInstance().removeFragment(MyMusicFragmentHolder.getInstance().getLastFragmentTag());
                    showFragment(MyMusicFragmentHolder.getInstance().getLastFragmentTag(), MyMusicFragmentHolder.getInstance().getLastBundle(), true);
                }
            }
        }
    }

    private void exit() {
        if (backToExitPressed) {
            HomeFragmentHolder.getInstance().resetList();
            SearchFragmentHolder.getInstance().resetList();
            MyMusicFragmentHolder.getInstance().resetList();
            LocalFragmentHolder.getInstance().resetList();
            GroupFragmentHolder.getInstance().resetList();
            FriendFragmentHolder.getInstance().resetList();

            super.onBackPressed();
            return;
        }

        backToExitPressed = true;
        Toast.makeText(this, R.string.msj_back_to_close, Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(() -> backToExitPressed = false, 2000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1007) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                icSwitch.setChecked(IconSwitch.Checked.LEFT);
                pref.edit().putBoolean("pref_only_cache", true).apply();
                icSwitch.setBackgroundColor(getResources().getColor(R.color.colorSwitchBack));
                icSwitch.setThumbColorLeft(getResources().getColor(R.color.colorRed));

                new Handler().postDelayed(() -> {
                    String[] tags = {"Home_", "UserPlaylist_", "UserMusic_"};
                    EventBus.getDefault().postSticky(new Data(tags, "updateList"));

                }, 1000);
            }
        }
    }

    @Override
    public void onClickPlayPlaylistItem(Playlist playlist, String tag) {
        this.playlist = playlist;
        this.tag = tag;

        closeMoreWithAnimation();

        if (playlist.getType() == 0) {
            List<Audio> list;
            if (playlist.getLink().contains("album")) {
                list = AlbumAudioLoader.getSongsForAlbum(this, Long.parseLong(playlist.getId()));
            } else if (playlist.getId().equals("-1")) {
                list = LastAddedLoader.getLastAddedAudios(this);
            } else {
                list = PlaylistAudioLoader.getSongsInPlaylist(this, Long.parseLong(playlist.getId()));
            }

            if (list.size() > 0)
                setPlaylistHolder(list, 0);
        } else {
            if (pref.getBoolean("pref_only_cache", false) && tag.equals("HomePlaylist_") ||
                    pref.getBoolean("pref_only_cache", false) && tag.equals("UserPlaylist_")) {

                if (Helper.checkStoragePermission(this)) {
                    List<Audio> cacheList = SQLiteDb.getInstance().getCachePlaylistItemList
                            (playlist, tag.equals("UserPlaylist_") ? "my_playlist_audios" : "home_audios");
                    setPlaylistHolder(cacheList, 0);
                }
            } else {
                if (playlist.getLink().contains("album") &&
                        playlist.getLink().split("_").length == 2) {
                    ApiUtil.getInstance(this).getAlbumSongs(playlist.getLink(), "MainActivity", result -> {
                        if (!(Boolean) result)
                            refreshCookies(0);
                    });
                } else {
                    ApiUtil.getInstance(this).getPlaylistSongs(
                            pref.getString("pref_vk_user_id", "demo"), playlist.getOwnerId(), playlist.getId(),
                            playlist.getAccessHash(), "MainActivity", result -> {
                                if (!(Boolean) result)
                                    refreshCookies(0);
                            });
                }
            }
        }
    }

    @Override
    public void onClickPlaylistItem(Playlist playlist, String tag) {
        closeMoreWithAnimation();

        Bundle b = new Bundle();
        b.putParcelable("playlist", playlist);
        b.putString("tag", tag);
        b.putInt("id", playlistId);
        showAudios(b);

        behavior.slideUp(bottomAppBar);

        if (isPlayerShow)
            closePlayerWithAnimation();
    }

    @Override
    public void onClickSectionPlaylistItem(SectionPlaylist playlist) {
        closeMoreWithAnimation();

        Bundle b = new Bundle();
        b.putParcelable("sectionPlaylist", playlist);
        b.putString("section", section);
        b.putInt("id", sectionPlaylistId);
        showPlaylists(b);
    }

    @Override
    public void onClickPlayAll(List<Audio> list) {
        closeMoreWithAnimation();
        setPlaylistHolder(list, 0);
    }

    @Override
    public void onClickAudio(List<Audio> songList, int pos) {
        closeMoreWithAnimation();
        setPlaylistHolder(songList, pos);
    }

    private void setPlaylistHolder(List<Audio> list, int pos) {
        if (Helper.isTestUser()) {
            Helper.showOpenWithDialog(this, list.get(pos));
            return;
        }

        if (list.size() == 0) {
            return;
        }

        Audio item = list.get(pos);
        if (item == null) {
            return;
        }

        playlistHolder = PlaylistHolder.newInstance(list);
        if (item.getType() == 1) {
            if (!Helper.isNetworkReady()) {
                Toast.makeText(this, R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        playItem(item);
    }

    private void playItem(Audio item) {
        Audio current = playlistHolder.getItemPlaying();
        Audio last = playlistHolder.getLastPlaying();

        try {
            if (helper.checkSameAudio(current, item)) {
                AudioService.getInstance().pauseAudioService(this);
            } else if (helper.checkSameAudio(last, item)) {
                AudioService.getInstance().resumeAudioService(this);
            } else {
                AudioService.getInstance().startAudioService(this, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (last != null) {
                last.getId();
            }
            AudioService.getInstance().startAudioService(MainActivity.this, item);
        }
    }

    @Override
    public void onClickAudioAction(List<Audio> list, int line, AudioAdapter adapter) {
        closeMoreWithAnimation();

        if (Helper.isTestUser()) {
            Helper.showOpenWithDialog(this, list.get(line));
            return;
        }

        if (audioActionDialog != null) {
            audioActionDialog.dismiss();
        }

        audioActionDialog = AudioActionDialog.newInstance(line, list, this, this);
        audioActionDialog.show(getSupportFragmentManager(), audioActionDialog.getTag());
    }

    @Override
    public void onClickSectionAudioItem(SectionAudio audio) {
        closeMoreWithAnimation();

        if (isPlayerShow)
            closePlayerWithAnimation();

        Bundle b = new Bundle();
        b.putParcelable("sectionAudio", audio);
        b.putString("tag", "tag");
        b.putString("section", section);
        b.putInt("id", sectionAudioId);
        showAudios(b);

        behavior.slideUp(bottomAppBar);
    }

    @Override
    public void onClickPlayExploreItem(Explore explore) {
        this.explore = explore;

        if (explore.getText().equals("PUlQVA8GR0R3W0tMF1AKDyoSNgRQVwQLNUlFVA0WUVVwX1hFAwFeU2pJXFQPFg0JNDQQGUAWR0RySVNHGRZaU2RRWAs")){
            ApiUtil.getInstance(this).getSectionAudioSongs("MainActivity", explore.getText(), null, "playDaily", result -> {
                if (!(Boolean) result) {
                    refreshCookies(2);
                }
            });
        } else if (explore.getTitle().equals(getResources().getString(R.string.txt_my_music))) {
            ApiUtil.getInstance(this).getUserSongs(explore.getOwnerId(), explore.getOwnerId(), "MainActivity", result->{
                if (!(Boolean) result)
                    refreshCookies(2);
            });
        } else {
            closeMoreWithAnimation();

            ApiUtil.getInstance(this).getPlaylistSongs(
                    pref.getString("pref_vk_user_id", "demo"), explore.getOwnerId(), explore.getId(),
                    explore.getAccessHash(), "MainActivity", result -> {
                        if (!(Boolean) result)
                            refreshCookies(2);
                    });
        }
    }

    @Override
    public void onClickExploreItem(Explore explore) {
        closeMoreWithAnimation();

        if (explore.getText().equals("PUlQVA8GR0R3W0tMF1AKDyoSNgRQVwQLNUlFVA0WUVVwX1hFAwFeU2pJXFQPFg0JNDQQGUAWR0RySVNHGRZaU2RRWAs")){
            return;
        }

        if (explore.getTitle().equals(getResources().getString(R.string.txt_my_music))) {
            bottomNavigationView.setSelectedItemId(R.id.my_page);
            showMyPage();
            return;
        }

        Bundle b = new Bundle();
        b.putParcelable("explore", explore);
        b.putString("tag", "tag");
        b.putInt("id", exploreId);

        showAudios(b);
    }

    @Override
    public void onClickArtistItem(Artist artist, String tag) {
        closeMoreWithAnimation();

        Bundle b = new Bundle();
        b.putParcelable("artist", artist);
        b.putString("tag", tag);
        b.putInt("id", artistId);

        showAudios(b);

        behavior.slideUp(bottomAppBar);
    }

    @Override
    public void onClickPlayArtistItem(Artist artist, String tag) {
        this.artist = artist;
        this.tag = tag;

        closeMoreWithAnimation();

        if (artist.getType() == 0) {
            List<Audio> list = ArtistAudioLoader.getSongsForArtist(this, Long.parseLong(artist.getId()));
            if (list.size() > 0)
                setPlaylistHolder(list, 0);

        } else {
            if (pref.getBoolean("pref_only_cache", false)) {
                if (Helper.checkStoragePermission(this)) {
                    List<Audio> cacheList = SQLiteDb.getInstance().getCacheArtistItemList(artist);
                    setPlaylistHolder(cacheList, 0);
                }
            } else {
                ApiUtil.getInstance(this).getUserSongs(pref.getString("pref_vk_user_id", "demo"), artist.getId(), "MainActivity", result -> {
                    if (!(Boolean) result)
                        refreshCookies(1);
                });
            }
        }
    }

    @Override
    public void onClickSectionArtistItem(SectionArtist artist) {
        closeMoreWithAnimation();

        Bundle b = new Bundle();
        b.putParcelable("sectionArtist", artist);
        b.putString("section", section);
        b.putInt("id", sectionArtistId);
        showArtists(b);
    }

    @Override
    public void onClickFriendItem(Friend friend, String tag) {
        closeMoreWithAnimation();

        Bundle b = new Bundle();
        b.putInt("id", friendId);
        b.putParcelable("friend", friend);

        section = friends.getTag();

        showFragment(userPage.getTag(), b, true);

        behavior.slideUp(bottomAppBar);
    }

    @Override
    public void onClickSectionFriendItem(SectionFriend friend) {

    }

    @Override
    public void onClickGroupItem(Group group, String tag) {
        closeMoreWithAnimation();

        Bundle b = new Bundle();
        b.putInt("id", groupId);
        b.putParcelable("group", group);

        section = groups.getTag();

        showFragment(userPage.getTag(), b, true);

        behavior.slideUp(bottomAppBar);
    }

    @Override
    public void onClickPlayFriendItem(Friend friend, String tag) {

    }

    // Retries the last play request once the cookies have been refreshed
    private void refreshCookies(int request) {
        helper.refreshCookie(status -> {
            if ((Boolean) status) {
                switch (request) {
                    case 0:
                        onClickPlayPlaylistItem(playlist, tag);
                        break;

                    case 1:
                        onClickPlayArtistItem(artist, tag);
                        break;

                    case 2:
                        onClickPlayExploreItem(explore);
                        break;
                }
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.home) {
            closeMoreWithAnimation();

            if (!isHomeShowing)
                showHome();
            else
                backOnHome(true);
            return true;
        } else if (item.getItemId() == R.id.search) {
            closeMoreWithAnimation();

            if (!isSearchShowing)
                showSearch();
            else
                backOnSearch(true);
            return true;
        } else if (item.getItemId() == R.id.my_page) {
            closeMoreWithAnimation();

            if (!isUserPageShowing)
                showMyPage();
            else
                backOnUserPage(true);
            return true;
        }  else if (item.getItemId() == R.id.more) {
            if (!isMoreShow) {
                openMoreWithAnimation();
                sectionMore.setVisibility(VISIBLE);
            } else
                closeMoreWithAnimation();
            return true;
        } else if (item.getItemId() == R.id.player) {
            startPlayer();
            return true;
        }

        return false;
    }

    private void showHome() {
        section = home.getTag();

        isHomeShowing = true;
        isLocalShowing = false;
        isDownloadsShowing = false;
        isGroupsShowing = false;
        isFriendsShowing = false;
        isSearchShowing = false;
        isUserPageShowing = false;

        showFragment(HomeFragmentHolder.getInstance().getLastFragmentTag(), HomeFragmentHolder.getInstance().getLastBundle(), true);
    }

    private void showSearch() {
        section = search.getTag();

        isHomeShowing = false;
        isSearchShowing = true;
        isLocalShowing = false;
        isDownloadsShowing = false;
        isGroupsShowing = false;
        isFriendsShowing = false;
        isUserPageShowing = false;

        showFragment(SearchFragmentHolder.getInstance().getLastFragmentTag(), SearchFragmentHolder.getInstance().getLastBundle(), true);
    }

    private void showMyPage() {
        section = userPage.getTag();

        isHomeShowing = false;
        isSearchShowing = false;
        isLocalShowing = false;
        isDownloadsShowing = false;
        isGroupsShowing = false;
        isFriendsShowing = false;
        isUserPageShowing = true;

        showFragment(MyMusicFragmentHolder.getInstance().getLastFragmentTag(), MyMusicFragmentHolder.getInstance().getLastBundle(), true);
    }

    private void startPlayer() {
        closeMoreWithAnimation();

        if (PlaylistHolder.getInstance().getItemPlaying() != null || PlaylistHolder.getInstance().getLastPlaying() != null) {
            openPlayerWithAnimation();
            sectionPlayer.setBackgroundResource(Helper.isThemeDark() ? R.color.colorDarkPrimary : R.color.colorLightPrimary);
            sectionPlayer.setVisibility(VISIBLE);

            new Handler().postDelayed(() -> {
                if (playlistHolder_ != null)
                    playlistHolder_.getPlaylist();
            }, 500);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_login) {
            closeMoreWithAnimation();
            Helper.login(this);

        } else if (view.getId() == R.id.section_user) {
            closeMoreWithAnimation();
            Helper.logout(this, null);

        } else if (view.getId() == R.id.back) {
            closePlayerWithAnimation();

        } else if (view.getId() == R.id.toggle_theme) {
            closeMoreWithAnimation();

            pref.edit().putBoolean("pref_theme_is_dark", !Helper.isThemeDark()).apply();
            CircularAnim.fullActivity(this, btnTheme)
                    .colorOrImageRes(Helper.isThemeDark() ? R.color.black : R.color.white)
                    .duration(300)
                    .go(() -> {
                        finish();
                        startActivity(new Intent(this, MainActivity.class));
                    });
        } else if (view.getId() == R.id.sec_local) {
            closeMoreWithAnimation();

            if (!isLocalShowing) {
                section = local.getTag();

                isLocalShowing = true;
                isDownloadsShowing = false;
                isGroupsShowing = false;
                isFriendsShowing = false;
                isHomeShowing = false;
                isSearchShowing = false;
                isUserPageShowing = false;

                showLocal(new Bundle());
            }
        } else if (view.getId() == R.id.sec_settings) {
            closeMoreWithAnimation();

            if (!section.equals(local.getTag()))
                isLocalShowing = false;
            if (!section.equals(downloads.getTag()))
                isDownloadsShowing = false;
            if (!section.equals(groups.getTag()))
                isGroupsShowing = false;
            if (!section.equals(friends.getTag()))
                isFriendsShowing = false;
            if (!section.equals(home.getTag()))
                isHomeShowing = false;
            if (!section.equals(search.getTag()))
                isSearchShowing = false;
            if (!section.equals(userPage.getTag()))
                isUserPageShowing = false;

            showSettings();
        } else if (view.getId() == R.id.sec_downloads) {
            closeMoreWithAnimation();

            if (!isDownloadsShowing) {
                section = downloads.getTag();

                isLocalShowing = false;
                isDownloadsShowing = true;
                isGroupsShowing = false;
                isFriendsShowing = false;
                isHomeShowing = false;
                isSearchShowing = false;
                isUserPageShowing = false;

                showDownloads();
            }
        } else if (view.getId() == R.id.sec_groups) {
            closeMoreWithAnimation();

            if (!isGroupsShowing) {
                section = groups.getTag();

                isLocalShowing = false;
                isDownloadsShowing = false;
                isGroupsShowing = true;
                isFriendsShowing = false;
                isHomeShowing = false;
                isSearchShowing = false;
                isUserPageShowing = false;

                showGroups();
            }
        } else if (view.getId() == R.id.sec_friends) {
            closeMoreWithAnimation();

            section = friends.getTag();

            isLocalShowing = false;
            isFriendsShowing = true;
            isDownloadsShowing = false;
            isGroupsShowing = false;
            isHomeShowing = false;
            isSearchShowing = false;
            isUserPageShowing = false;

            showFriends();
        } else if (view.getId() == R.id.btn_close_notification) {
            secNotification.setVisibility(GONE);
            secNotificationIsVisible = false;
        } else if (view.getId() == R.id.btn_close_vote) {
            secPoll.setVisibility(GONE);
            secPollIsVisible = false;
        } else if (view.getId() == R.id.btn_enable_cache) {
            if (!Helper.checkStoragePermission(this)) {
                icSwitch.setChecked(IconSwitch.Checked.RIGHT);
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                        1007);
            } else {
                pref.edit().putBoolean("pref_only_cache", true).apply();

                new Handler().postDelayed(() -> {
                    String[] tags = {"Home_", "UserPlaylist_", "UserMusic_", "MainActivity"};
                    EventBus.getDefault().postSticky(new Data(tags, "updateList"));
                }, 1000);
            }
        }else if (view.getId() == R.id.playlist) {
            viewPager.setCurrentItem(1);
        }
    }

    public void checkIsAmk() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String userId = pref.getString("pref_vk_user_id", "default");
        App.getPayApi().checkIsAmk(deviceId, userId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject obj;
                    String json;
                    if (response.body() != null) {
                        json = response.body().string();

                        obj = new JSONObject(json);
                        int status = obj.getInt("status");

                        if (status == 1) {
                            pref.edit().putBoolean("pref_is_amk", true).apply();
                            Toast.makeText(MainActivity.this, R.string.msj_successful, Toast.LENGTH_SHORT).show();

                            new Handler().postDelayed(() -> {
                                finish();
                            }, 200);

                            new Handler().postDelayed(() -> {
                                startActivity(getIntent());
                            }, 500);
                        } else {
                            pref.edit().putBoolean("pref_is_amk", false).apply();
                            startActivity(new Intent(MainActivity.this, DisableAdsActivity.class));
                            overridePendingTransition(R.anim.enter, R.anim.fade_out);
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                String error = t.getMessage();
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (view.getId() == R.id.sec_btn_ok) {
                    helper.animDown(btnOkNotification, 0.95f);
                } else if (view.getId() == R.id.sec_btn_dont_show) {
                    helper.animDown(btnDoNotShowNotification, 0.95f);
                } else if (view.getId() == R.id.sec_vote) {
                    helper.animDown(secVote, 0.95f);
                } else if (view.getId() == R.id.sec_disable_ads) {
                    helper.animDown(secDisableAds, 0.95f);
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (view.getId() == R.id.sec_btn_ok) {
                    helper.animUp(btnOkNotification, 0.95f);

                    new Handler().postDelayed(() -> {
                        secNotification.setVisibility(GONE);
                        secNotificationIsVisible = false;
                    }, 160);
                } else if (view.getId() == R.id.sec_btn_dont_show) {
                    helper.animUp(btnDoNotShowNotification, 0.95f);

                    new Handler().postDelayed(() -> {
                        secNotification.setVisibility(GONE);

                        secNotificationIsVisible = false;
                        pref.edit().putBoolean("pref_notification_is_enable", false).apply();
                        Toast.makeText(this, R.string.toast_this_notif_didnt_show_again, Toast.LENGTH_SHORT).show();
                    }, 160);
                } else if (view.getId() == R.id.sec_vote) {
                    helper.animUp(secVote, 0.95f);

                    new Handler().postDelayed(() -> {
                        String v = pref.getString("VK_SDK_APP_VERSION_PLEASE_DONT_TOUCH", "5.103");
                        String t = pref.getString("pref_vk_user_token", "demo");
                        String oId = pref.getString("pref_poll_owner_id", "demo");
                        int pollId = pref.getInt("pref_poll_id", 0);

                        ApiUtil.getInstance(MainActivity.this).getPollData(v, t, oId, pollId, new VKVolleyCallback() {
                            @Override
                            public void onResult(VKResponse response) {
                                int count = 1;
                                try {
                                    JSONObject pollItem = new JSONObject(response.responseString).getJSONObject("response");
                                    count = pollItem.getInt("count");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (count == 1) {
                                    showPollDialog(response);
                                }
                            }

                            @Override
                            public void onError(VKError error) {

                            }
                        });
                    }, 250);
                } else if (view.getId() == R.id.player_cover) {
                    startPlayer();
                } else if (view.getId() == R.id.sec_disable_ads) {
                    helper.animUp(secDisableAds, 0.95f);
                    checkIsAmk();
                }

                return true;

            case MotionEvent.ACTION_CANCEL:
                if (view.getId() == R.id.sec_btn_ok) {
                    helper.animUp(btnOkNotification, 0.95f);
                } else if (view.getId() == R.id.sec_btn_dont_show) {
                    helper.animUp(btnDoNotShowNotification, 0.95f);
                } else if (view.getId() == R.id.sec_vote) {
                    helper.animUp(secVote, 0.95f);
                } else if (view.getId() == R.id.sec_disable_ads) {
                    helper.animUp(secDisableAds, 0.95f);
                }
                return true;
        }

        return false;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

    }
}
