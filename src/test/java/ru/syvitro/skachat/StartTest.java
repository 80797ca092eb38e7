package ru.syvitro.skachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start (README): `mvn -B test -Dtest=StartTest#vkOff` (a fresh install) or `-Dtest=StartTest#vkOn` (the config's
 * plug-in installed) runs the app in Robolectric and writes target/start-vk-off.png or target/start-vk-on.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartTest {

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void vkOff() throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        MainActivity activity = AppHost.launch().get();
        Fragment local = AppHost.fragment(activity, "Local_");
        AppHost.screenshot(activity, "start-vk-off");
        assertEquals(View.GONE, activity.findViewById(R.id.sec_loading).getVisibility());
        assertTrue(local.isVisible());
        RecyclerView list = local.requireView().findViewById(R.id.rv_base);
        assertTrue(list.getAdapter().getItemCount() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_app_bar).getVisibility());
    }

    @Test
    public void vkOn() throws Exception {
        AppHost.prepareDevice(true, StandInServer.DEFAULT_CONFIG_BLOCKS);
        MainActivity activity = AppHost.launch().get();
        Fragment home = AppHost.fragment(activity, "Home_");
        AppHost.screenshot(activity, "start-vk-on");
        assertTrue(home.isVisible());
        assertEquals(View.VISIBLE, home.requireView().findViewById(R.id.btn_login).getVisibility());
    }
}
