package ru.jalnenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import ru.jalnenor.ui.Main;

/**
 * Runs the app under Robolectric, its host here: Core from the manifest, Main launched (it starts
 * WebService on port 8090), for -Dstart.seconds seconds, with external storage at
 * -Dstart.storage. Services and activities that the app starts, and services that it stops, are handed
 * to it as the host would.
 * Not part of the test run; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * One controller per service class, so a repeated start reaches the running instance, as on a
     * device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        File storage = new File(System.getProperty("start.storage", "target/storage")).getAbsoluteFile();
        long seconds = Long.parseLong(System.getProperty("start.seconds", "60"));
        // The app folder must exist before external storage is pointed at this directory.
        new File(storage, "ACode/1CSupport").mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Main.class).setup();
        System.out.println("Storage: " + storage + "\nPort: 8090");
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // Each pass hands over started services, then stopped ones, then started activities.
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                startService(i);
            }
            for (Intent i = shadowOf(app).getNextStoppedService(); i != null; i = shadowOf(app).getNextStoppedService()) {
                // Removing the controller means a later start creates a new service instance.
                ServiceController<? extends Service> controller = services.remove(Class.forName(i.getComponent().getClassName()));
                if (controller != null) {
                    controller.destroy();
                }
            }
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                // Only intents that resolve to a declared activity are launched; the others are
                // dropped.
                ResolveInfo info = app.getPackageManager().resolveActivity(i, 0);
                if (info != null) {
                    Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), i).setup();
                }
            }
            // Runs main-looper tasks due within 50 ms of virtual time. The real sleep lets
            // background threads such as the HTTP server progress. The default 60 s gives a 60000
            // ms loop.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Destroys the services still running so the server is shut down when the run ends.
        for (ServiceController<? extends Service> s : services.values()) {
            s.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }
}
