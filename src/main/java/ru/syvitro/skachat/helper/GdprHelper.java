package ru.syvitro.skachat.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * GDPR consent screen: asks whether ads may be personalised and keeps the answer in the default
 * preferences under "pref_gdpr_consent" (true = personalised ads allowed).
 */
public class GdprHelper {

    public static final String PREF_GDPR_CONSENT = "pref_gdpr_consent";

    private final Activity activity;

    public GdprHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the consent dialog; the current answer, if any, is shown in the message.
     */
    public void initialise() {
        if (activity == null || activity.isFinishing()) return;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        String message = "Мы показываем рекламу, чтобы приложение оставалось бесплатным. "
                + "Разрешите ли вы использовать ваши данные для показа персонализированной рекламы? "
                + "Ваш выбор можно изменить в любой момент в настройках.";
        if (pref.contains(PREF_GDPR_CONSENT)) {
            message += "\n\nСейчас: " + (pref.getBoolean(PREF_GDPR_CONSENT, false)
                    ? "персонализированная реклама разрешена." : "только неперсонализированная реклама.");
        }

        new AlertDialog.Builder(activity)
                .setTitle("Согласие на обработку данных")
                .setMessage(message)
                .setPositiveButton("Согласен", (dialog, which) ->
                        pref.edit().putBoolean(PREF_GDPR_CONSENT, true).apply())
                .setNegativeButton("Не согласен", (dialog, which) ->
                        pref.edit().putBoolean(PREF_GDPR_CONSENT, false).apply())
                .setCancelable(true)
                .show();
    }
}
