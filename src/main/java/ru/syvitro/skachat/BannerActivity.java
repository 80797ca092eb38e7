/*
 * Shows a full-screen banner ad behind a countdown that must end before the user may close the
 * screen. onCreate finds the views, starts the wave header, starts the ad load and starts the
 * countdown, which re-posts itself every second until the close button appears. Every ad callback
 * logs the same Firebase event, told apart by its method parameter, and a failed load finishes the
 * activity at once.
 */
package ru.syvitro.skachat;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.scwang.wave.MultiWaveHeader;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class BannerActivity extends AppCompatActivity {

    private TextView message;
    private FrameLayout content;
    /**
     * Countdown budget in milliseconds. setMessage lowers it by 1000 on each tick and shows the
     * close button once it drops below zero.
     */
    private int millis = 3000;
    private ImageView btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_banner);

        content = findViewById(R.id.content);
        message =  findViewById(R.id.message);
        btnClose =  findViewById(R.id.btn_close);

        MultiWaveHeader mw = findViewById(R.id.waveHeader);
        mw.start();

        message.setText("loading..");
        loadBanner();
        setMessage();
        btnClose.setOnClickListener(v -> finish());
    }

    /**
     * Each call posts one tick one second later on a new Handler for the calling main thread, and
     * that tick calls setMessage again. Starting from 3000, the text reads 3, 2, 1 and then 0
     * seconds at 1 to 4 s. At 5 s millis is -1000, so the close button appears and the text reads
     * Close.
     */
    private void setMessage() {
        Handler handler = new Handler();
        Runnable r = () -> {
            if (millis < 0) {
                btnClose.setVisibility(View.VISIBLE);
                message.setText("Close");
                return;
            }
            message.setText((millis / 1000) + " seconds..");
            millis -= 1000;
            setMessage();
        };
        handler.postDelayed(r, 1000);
    }

    private void loadBanner() {
        BannerAdView mAdView = new BannerAdView(this);
        mAdView.setAdSize(AdSize.FULL_SCREEN);
        mAdView.setAdUnitId("YOUR_AD_UNIT_ID");

        // All six callbacks log under the event name loaded_full_banner and differ only in the
        // method string, so any report has to split on that parameter.
        mAdView.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                Bundle params = new Bundle();
                params.putString("method", "onAdLoaded()");
                FirebaseAnalytics.getInstance(BannerActivity.this).logEvent("loaded_full_banner", params);
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                Bundle params = new Bundle();
                params.putString("method", "onAdFailedToLoad()");
                FirebaseAnalytics.getInstance(BannerActivity.this).logEvent("loaded_full_banner", params);
                // Finishes right away, so a failed load never waits for the countdown's close
                // button.
                finish();
            }

            @Override
            public void onAdClicked() {
                Bundle params = new Bundle();
                params.putString("method", "onAdClicked()");
                FirebaseAnalytics.getInstance(BannerActivity.this).logEvent("loaded_full_banner", params);
            }

            @Override
            public void onLeftApplication() {
                Bundle params = new Bundle();
                params.putString("method", "onLeftApplication()");
                FirebaseAnalytics.getInstance(BannerActivity.this).logEvent("loaded_full_banner", params);
            }

            @Override
            public void onReturnedToApplication() {
                Bundle params = new Bundle();
                params.putString("method", "onReturnedToApplication()");
                FirebaseAnalytics.getInstance(BannerActivity.this).logEvent("loaded_full_banner", params);
            }

            @Override
            public void onImpression(@Nullable ImpressionData impressionData) {
                Bundle params = new Bundle();
                params.putString("method", "onImpression()");
                FirebaseAnalytics.getInstance(BannerActivity.this).logEvent("loaded_full_banner", params);
            }
        });

        // The banner view is attached to the content container before loadAd is called.
        content.addView(mAdView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Left empty so the back key does nothing. Only the close button or a failed load ends this
     * screen.
     */
    @Override
    public void onBackPressed() {
    }
}
