package ru.jalnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.jalnenor.utils.GCMTool;
import ru.jalnenor.utils.SMSTools;

/**
 * System events: boot, connectivity, the fake SMS and push broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        // STARTED is static and outlives a test, so it is cleared here and each test sees a
        // stopped server.
        WebService.STARTED = false;
    }

    @Test
    public void bootStartsTheServerWhenAllowed() throws Exception {
        new EventReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(WebService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Settings are stored as a JSON string under "Settings". StartOnBoot false must stop the
        // boot start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Settings", "{\"StartOnBoot\":false}").commit();
        // Drops the cached singletons so the changed preference is read again.
        TestApp.reset();
        new EventReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void connectivityChangeRestartsARunningServer() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // No restart is requested while the server is not marked as started.
        assertNull(shadowOf(app).getNextStartedService());

        WebService.STARTED = true;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedService().hasExtra(WebService.RESTART));
        // Restores the static flag so later tests start from a stopped server.
        WebService.STARTED = false;
    }

    private SmsMessage lastSms() {
        Intent sms = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(SMSTools.SMS_RECEIVED, sms.getAction());
        // The incoming message carries its first PDU under the "pdus" extra and is decoded as
        // 3GPP.
        return SmsMessage.createFromPdu((byte[]) ((Object[]) sms.getSerializableExtra("pdus"))[0], "3gpp");
    }

    @Test
    public void fakeSmsArrivesAsAnIncomingMessage() {
        SMSTools.sendFakeSms(app, "11", "1", false);
        SmsMessage orientation = lastSms();
        assertEquals("11", orientation.getOriginatingAddress());
        assertEquals("1", orientation.getMessageBody());

        // A "+" sender and non-Latin text must both survive the round trip.
        SMSTools.sendFakeSms(app, "+79001234567", "Привет, 1C!", true);
        SmsMessage text = lastSms();
        assertEquals("+79001234567", text.getOriginatingAddress());
        assertEquals("Привет, 1C!", text.getMessageBody());

        SMSTools.sendFakeSms(app, "123", "Hello world 12345", false);
        assertEquals("Hello world 12345", lastSms().getMessageBody());
    }

    @Test
    public void gcmToolSimulatesAPush() {
        GCMTool.sendMessage(app, "text", "data");
        Intent push = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        // The simulated push uses the GCM receive action and carries local=true.
        assertEquals("com.google.android.c2dm.intent.RECEIVE", push.getAction());
        assertEquals("text", push.getStringExtra("text"));
        assertTrue(push.getBooleanExtra("local", false));
    }
}
