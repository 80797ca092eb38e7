/*
 * Result callback: onSuccess receives an Audio, and onFailed carries no details.
 */
package ru.syvitro.skachat.listener;

import ru.syvitro.skachat.dao.Audio;

public interface OnAudioUrlUpdateListener {
    void onSuccess(Audio audio);
    void onFailed();
}
