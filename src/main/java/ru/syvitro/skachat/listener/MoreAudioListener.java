/*
 * Callback that asks for more audios for the given audio section.
 */
package ru.syvitro.skachat.listener;

import ru.syvitro.skachat.dao.SectionAudio;

public interface MoreAudioListener {
    void loadMoreAudios(SectionAudio sectionAudio);
}
