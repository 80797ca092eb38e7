// Stand-in for the unserved AndroidEqualizer library (com.bullhead.equalizer): the equalizer's on/off state.
package com.bullhead.equalizer;

/** Shared equalizer state, set by the switch in DialogEqualizerFragment. */
public final class Settings {

    public static boolean isEqualizerEnabled;

    private Settings() {
    }
}
