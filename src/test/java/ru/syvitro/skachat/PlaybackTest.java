package ru.syvitro.skachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ru.syvitro.skachat.holder.PlaylistHolder;
import ru.syvitro.skachat.services.AudioService;
import standin.StandInServer;

/** Playback (issue 11): a row tap or play-all, the service's broadcasts, the mini player, pause and resume. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class PlaybackTest {

    /** The views with that id shown on the screen, in layout order. */
    static List<View> shown(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id && root.isShown()) found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(shown(((ViewGroup) root).getChildAt(i), id));
        return found;
    }

    /** The "command" extras of the "audio" broadcasts sent so far. */
    static Set<Integer> commands() {
        Set<Integer> commands = new TreeSet<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("audio".equals(intent.getAction())) commands.add(intent.getIntExtra("command", -1));
        return commands;
    }

    @Test
    public void deviceRowPlaysPausesResumes() throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        MainActivity activity = AppHost.launch().get();
        View local = AppHost.fragment(activity, "Local_").requireView();
        View row = shown(local, R.id.audio_root).get(0);
        String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
        AppHost.click(row);
        PlaylistHolder holder = PlaylistHolder.getInstance();
        assertEquals(title, holder.getItemPlaying().getTitle());
        assertTrue(AudioService.getInstance().isPlayingService());
        assertEquals(View.VISIBLE, row.findViewById(R.id.shadow).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_equalizer).getVisibility());
        AppHost.screenshot(activity, "play-device");
        assertNotEquals(0, AppHost.prefs().getInt("pref_dominate_color", 0));

        AppHost.click(row);
        assertNull(holder.getItemPlaying());
        assertFalse(AudioService.getInstance().isPlayingService());
        AppHost.click(row);
        assertEquals(title, holder.getItemPlaying().getTitle());
        assertTrue(AudioService.getInstance().isPlayingService());
        assertTrue(commands().toString(), commands().containsAll(List.of(0, 1, 6, 7, 9)));
    }
}
