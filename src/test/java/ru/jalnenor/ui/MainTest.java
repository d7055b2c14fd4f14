package ru.jalnenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.jalnenor.TestApp.call;
import static ru.jalnenor.TestApp.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.jalnenor.Core;
import ru.jalnenor.Perferences;
import ru.jalnenor.TestApp;
import ru.jalnenor.WebService;
import ru.jalnenor.supporttool.R;
import ru.jalnenor.utils.ValueArray;
import ru.jalnenor.utils.ValueMap;
import ru.jalnenor.utils.XmlSerializer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    private static Intent tools(ValueMap... calls) {
        ValueArray<ValueMap> a = new ValueArray<>();
        for (ValueMap m : calls) {
            a.add(m);
        }
        return new Intent(Main.ACTION_TOOLS).setClass(RuntimeEnvironment.getApplication(), Main.class)
                .putExtra("Data", XmlSerializer.store(a));
    }

    private static ValueArray<ValueMap> results(Activity a) {
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ValueArray<ValueMap> r = new ValueArray<>();
        XmlSerializer.load(r, shadowOf(a).getResultIntent().getStringExtra("Data"));
        return r;
    }

    @Test
    public void launchShowsTheLogAndStartsTheServer() {
        assertTrue(app instanceof Core);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(WebService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ListView log = main.findViewById(R.id.lv_log);
        assertTrue(log.getAdapter().getCount() > 0);
        assertTrue(log.getHeight() > 0);
        assertTrue(log.getChildCount() > 0);
    }

    @Test
    public void toolsIntentRunsCallsAndWaitsForTheDialog() {
        ValueMap content = map("@Type", "EditText", "@Name", "name", "setText", "Иван");
        ValueArray<String> buttons = new ValueArray<>();
        buttons.add("Да");
        buttons.add("Нет");
        Main main = Robolectric.buildActivity(Main.class, tools(
                map("Service", "GetSystemProps", "Property", "ro.build.version.sdk"),
                map("Service", "Dialogs", "Title", "Вопрос", "@Content", content, "Buttons", buttons),
                map("Service", "Vibration"))).setup().get();
        assertFalse(main.isFinishing());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), "Нет").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.isFinishing());
        ValueArray<ValueMap> r = results(main);
        assertEquals(3, r.size());
        assertEquals("35", r.get(0).getString("Data"));
        ValueMap answer = r.get(1).getValueMap("Data");
        assertEquals("Иван", answer.getString("name"));
        assertEquals(1, answer.getInt("Button", -1));
        assertEquals(0, r.get(2).getInt("Result", -1));
    }

    @Test
    public void toolsIntentStopsAtAFailureOrACancelledDialog() {
        Main failing = Robolectric.buildActivity(Main.class, tools(
                map("Service", "NoSuchService"), map("Service", "Vibration"))).setup().get();
        ValueArray<ValueMap> r = results(failing);
        assertEquals(1, r.size());
        assertEquals(1, r.get(0).getInt("Result", -1));

        Main cancelled = Robolectric.buildActivity(Main.class, tools(
                map("Service", "Dialogs", "@Content", map("@Type", "TextView", "setText", "?")),
                map("Service", "Vibration"))).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results(cancelled).size());
        assertFalse(results(cancelled).get(0).getInt("Result", -1) == 0);
        assertEquals(10, call("Dialogs", "@Content", map()).getInt("Result", -1));
    }

    @Test
    public void nfcTagsReachTheReader() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        TestApp.reset();
        Main handler = Robolectric.buildActivity(Main.class, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x04, (byte) 0xA2, 0x1F})).setup().get();
        assertTrue(handler.isFinishing());
        ValueMap read = call("NFCReader", "Action", "Read");
        assertEquals(0, read.getInt("Result", -1));
        assertEquals("04A21F", read.getArray("Data", null).get(0));
        assertTrue(call("NFCReader", "Action", "Read").getArray("Data", null).isEmpty());
        assertEquals(0, call("NFCReader", "Action", "Clear").getInt("Result", -1));
        assertEquals(3, call("NFCReader", "Action", "Write").getInt("Result", -1));
    }

    @Test
    public void menuActions() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(app).clearStartedServices();

        shadowOf(main).clickMenuItem(R.id.mi_settings);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        CompoundButton log = settings.findViewById(R.id.sw_log);
        assertFalse(log.isChecked());
        log.setChecked(true);
        assertTrue(Perferences.getInstance().LogExecution());
        settings.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("Settings", "").contains("\"ExecutionLog\":true"));
        assertTrue(shadowOf(app).getNextStartedService().hasExtra(WebService.RESTART));

        shadowOf(main).clickMenuItem(R.id.mi_execute);
        assertTrue(shadowOf(app).getNextStartedService().hasExtra(WebService.RESTART));

        shadowOf(main).clickMenuItem(R.id.mi_reload);
        assertTrue(shadowOf(app).getNextStartedService().hasExtra(WebService.RESTART));

        shadowOf(main).clickMenuItem(R.id.mi_clear);
        assertTrue(call("LogReader").getArray("Data", null).isEmpty());

        shadowOf(main).clickMenuItem(R.id.mi_about);
        TextView version = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lbl_version);
        assertEquals("1.0", version.getText().toString());

        shadowOf(main).clickMenuItem(R.id.mi_quit);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertTrue(main.isFinishing());
    }
}
