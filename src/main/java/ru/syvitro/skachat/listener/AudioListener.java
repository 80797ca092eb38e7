/*
 * Callbacks from audio lists: a tapped track or its action button (each with the whole list and
 * the position), a section, or play-all for a list.
 */
package ru.syvitro.skachat.listener;

import java.util.List;

import ru.syvitro.skachat.adapters.AudioAdapter;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.SectionAudio;

public interface AudioListener {
    void onClickAudio(List<Audio> audios, int position);
    void onClickAudioAction(List<Audio> audios, int position, AudioAdapter adapter);
    void onClickSectionAudioItem(SectionAudio sectionAudio);
    void onClickPlayAll(List<Audio> audios);
}
