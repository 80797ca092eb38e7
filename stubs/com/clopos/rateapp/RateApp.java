// Stand-in for the unserved RateApp library (com.clopos): counts launches and then asks once to rate the app.
package com.clopos.rateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;

/**
 * Each initialize() counts one launch in SharedPreferences "rate_app". On the launch that
 * reaches the given number, a dialog asks to rate the app: "Оценить" opens the store page and
 * never asks again, "Позже" (or back) starts the count anew, "Нет, спасибо" never asks again.
 */
public final class RateApp {

    private static final String PREFS = "rate_app";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_DONE = "done";

    private RateApp() {
    }

    public static void initialize(Activity activity, String packageName, String colorHex, int launches) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONE, false)) {
            return;
        }
        int count = prefs.getInt(KEY_LAUNCHES, 0) + 1;
        prefs.edit().putInt(KEY_LAUNCHES, count).apply();
        if (count < launches || activity.isFinishing()) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Оцените приложение")
                .setMessage("Если вам нравится приложение, пожалуйста, оцените его. Спасибо за поддержку!")
                .setPositiveButton("Оценить", (d, which) -> {
                    prefs.edit().putBoolean(KEY_DONE, true).apply();
                    openStore(activity, packageName);
                })
                .setNeutralButton("Позже", (d, which) -> prefs.edit().putInt(KEY_LAUNCHES, 0).apply())
                .setNegativeButton("Нет, спасибо", (d, which) -> prefs.edit().putBoolean(KEY_DONE, true).apply())
                .setOnCancelListener(d -> prefs.edit().putInt(KEY_LAUNCHES, 0).apply())
                .create();
        dialog.show();

        int color;
        try {
            color = Color.parseColor(colorHex);
        } catch (RuntimeException e) {
            return;
        }
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        for (int which : buttons) {
            Button b = dialog.getButton(which);
            if (b != null) {
                b.setTextColor(color);
            }
        }
    }

    private static void openStore(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ignored) {
                // No store and no browser on this device: nothing to open.
            }
        }
    }
}
