package ru.jalnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

import ru.jalnenor.ui.Main;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainStartsWebService() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Core);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Intent started = Shadows.shadowOf(main).getNextStartedService();
        assertEquals(WebService.class.getName(), started.getComponent().getClassName());
    }
}
