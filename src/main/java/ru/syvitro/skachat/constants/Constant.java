package ru.syvitro.skachat.constants;

/**
 * App-wide values: the user-visible names of the notification channels and the current playback
 * speed.
 */
public class Constant {

    public static final String NOTIFICATION_CHANNEL_PLAYER_NAME = "Плеер";
    public static final String NOTIFICATION_CHANNEL_DOWNLOAD_PROGRESS_NAME = "Загрузка музыки";

    /**
     * Speed the player runs at; AudioService sets it when the speed changes and the player screen
     * shows it.
     */
    public static float playbackSpeed = 1f;
}
