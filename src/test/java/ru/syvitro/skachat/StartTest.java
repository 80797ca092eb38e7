package ru.syvitro.skachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/** The start (README): `mvn -B test -Dtest=StartTest#vkOff` or `#vkOn` runs the app and writes target/start-*.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartTest {

    @Test
    public void vkOff() throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        AppHost.screenshot(activity, "start-vk-off");
        assertEquals(View.GONE, activity.findViewById(R.id.sec_loading).getVisibility());
    }

    @Test
    public void vkOn() throws Exception {
        AppHost.prepareDevice(true, StandInServer.DEFAULT_CONFIG_BLOCKS);
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        AppHost.screenshot(activity, "start-vk-on");
    }
}
