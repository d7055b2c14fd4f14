package ru.jalnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melvavik.json.JSONObject;

/**
 * The interface of the separate hardware-support service.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Gives the tests a ServiceConfig built straight from a JSON string.
     */
    public static class Config extends ServiceConfig {
        Config(String json) {
            super(json);
        }
    }

    @Test
    public void commandAndResultIntents() {
        Intent power = Controls.createCommandIntent(2, Controls.ACTION_POWER, true);
        assertEquals(Controls.COMMAND_INTENT_NAME, power.getAction());
        assertEquals(2, power.getIntExtra(Controls.SCANER_ID_EX, -1));
        assertTrue(power.getBooleanExtra(Controls.DATA_EX, false));
        assertFalse(Controls.isResult(power));

        ServiceConfig.ScannerInfo info = new ServiceConfig.ScannerInfo();
        info.NAME = "Сканер";
        Intent config = Controls.createResultIntent(1, Controls.ACTION_CONFIG, Controls.STATUS_OK, info);
        assertTrue(Controls.isResult(config));
        assertEquals("Сканер", new JSONObject(config.getStringExtra(Controls.DATA_EX)).getString("Name"));
    }

    @Test
    public void serviceConfigDropsBadScannersAndRoundTrips() {
        // Scanner "b" has a non-boolean Power and is dropped, so only two remain. "c" then sits at
        // index 1, and its INDEX follows the kept position, not its position in the input.
        Config c = new Config("{\"Name\":\"hw\",\"HWKeys\":true,\"Scanners\":[{\"Name\":\"a\",\"Power\":true},"
                + "{\"Name\":\"b\",\"Power\":\"maybe\"},{\"Name\":\"c\",\"SendSMS\":true}]}");
        assertEquals("hw", c.SERVICE_NAME);
        assertTrue(c.HAS_HW_KEYS);
        assertEquals(2, c.SCANNERS.length);
        assertEquals("c", c.SCANNERS[1].NAME);
        assertEquals(1, c.SCANNERS[1].INDEX);
        assertTrue(c.SCANNERS[1].SEND_SMS);

        // toString must give JSON that the constructor reads back with the same scanners and
        // flags.
        Config back = new Config(c.toString());
        assertEquals(2, back.SCANNERS.length);
        assertTrue(back.SCANNERS[0].POWER);
        // Unparsable text gives an empty scanner array rather than an exception.
        assertEquals(0, new Config("not json").SCANNERS.length);
    }
}
