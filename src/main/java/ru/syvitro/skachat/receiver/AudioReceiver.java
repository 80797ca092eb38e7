/*
 * Routes playback broadcasts to the AudioService singleton: an explicit pause action, headset plug
 * and unplug, and media button presses. Nothing happens unless the service reports itself active.
 * Next and previous pick a neighbour of the last playing item in PlaylistHolder's playlist by its
 * line index, wrapping at either end. Media buttons are debounced through a shared-preference
 * flag.
 */
package ru.syvitro.skachat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.holder.PlaylistHolder;
import ru.syvitro.skachat.services.AudioService;

public class AudioReceiver extends BroadcastReceiver {

    private final String TAG = AudioReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getAction() == null) return;
        // Without an active service the receiver does nothing, even on a headset plug.
        if (!AudioService.getInstance().isActive()) return;

        switch (intent.getAction()) {
            case "pause":
                AudioService.getInstance().pauseAudioService(context);
                break;
            case "android.intent.action.HEADSET_PLUG":
                headsetPlugActions(context, intent);
                break;
            case Intent.ACTION_MEDIA_BUTTON:
                mediaButtonActions(context, intent);
                break;
        }
    }

    private void headsetPlugActions(Context context, Intent intent) {

        // The state extra is 0 on unplug and 1 on plug; a missing extra gives -1, which matches
        // neither case.
        int state = intent.getIntExtra("state", -1);
        switch (state) {
            case 0:
                // headset has been unplugged
                if (AudioService.getInstance().isPlayingService()) {
                    Log.i(TAG, "UNPLUGGED");
                    AudioService.getInstance().pauseAudioService(context);
                }
                break;
            case 1:
                // headset has been plugged in
                if (AudioService.getInstance().isPlayingService()) return;
                Audio audio = PlaylistHolder.getInstance().getLastPlaying();
                if (audio == null) return;
                Log.i(TAG, "PLUGGED");
                AudioService.getInstance().startAudioService(context, audio);
                break;
        }
    }

    private void mediaButtonActions(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // isReadyEvent defaults to true, so the first press is handled; while the flag is false,
        // every button event is dropped.
        boolean isReadyEvent = preferences.getBoolean("isReadyEvent", true);
        if (!isReadyEvent) return;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        int keycode = event.getKeyCode();
        switch (keycode) {

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                // headphones next button
                Log.i(TAG, "NEXT");
                PlaylistHolder audioHolder = PlaylistHolder.getInstance();
                if (audioHolder != null) {
                    int currentId = audioHolder.getLastPlaying().getLine();
                    Audio audio;
                    int nextId = currentId + 1;
                    if (nextId < audioHolder.getPlaylist().size())
                        audio = audioHolder.getPlaylist().get(nextId);
                    else
                        audio = audioHolder.getPlaylist().get(0);

                    AudioService.getInstance().startAudioService(context, audio);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // headphones previous button
                Log.i(TAG, "PREV");

                audioHolder = PlaylistHolder.getInstance();
                if (audioHolder != null) {
                    int currentId = audioHolder.getLastPlaying().getLine();
                    Audio audio;
                    if (currentId - 1 >= 0)
                        audio = audioHolder.getPlaylist().get(currentId - 1);
                    else
                        audio = audioHolder.getPlaylist().get(audioHolder.getPlaylist().size() - 1);

                    AudioService.getInstance().startAudioService(context, audio);
                }
                break;
            // Hook, play/pause, play and pause all toggle between pause and resume.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                Log.i(TAG, "KEYCODE_MEDIA_PAUSE");

                // All four key codes act as one toggle: pause if playing, otherwise resume.
                if (AudioService.getInstance().isPlayingService())
                    AudioService.getInstance().pauseAudioService(context);
                else
                    AudioService.getInstance().resumeAudioService(context);

                break;
        }

        // ignore further button events for a short time
        new Handler().postDelayed(() -> PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isReadyEvent", true).apply(), 300);

        // Key codes that match no case also reach this point, so any button event starts the 300
        // ms window.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("isReadyEvent", false).apply();
    }
}
