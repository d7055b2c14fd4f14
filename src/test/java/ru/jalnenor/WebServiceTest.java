package ru.jalnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.jalnenor.TestApp.map;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import ru.jalnenor.utils.ValueArray;
import ru.jalnenor.utils.ValueMap;
import ru.jalnenor.utils.XmlSerializer;

/**
 * HTTP calls to the running WebService on port 8090.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private ServiceController<WebService> service;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        service = Robolectric.buildService(WebService.class).create().startCommand(0, 1);
        // The server opens its socket on its own thread, so requests wait until port 8090 accepts.
        waitForPort(true);
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        // Waits for 8090 to close so the next test's server can bind it.
        waitForPort(false);
    }

    /**
     * Polls up to 100 times, 50 ms apart, which is about 5 s, and fails if the port never reaches
     * the wanted state.
     */
    private static void waitForPort(boolean open) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", 8090)) {
                if (open) {
                    return;
                }
            } catch (Exception e) {
                if (!open) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("port 8090 " + (open ? "closed" : "open"));
    }

    private static ValueArray<ValueMap> post(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8090/").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String text;
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter reads the whole stream as one token. An empty body gives "".
            text = s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
        ValueArray<ValueMap> results = new ValueArray<>();
        assertTrue(XmlSerializer.load(results, text));
        return results;
    }

    private static String calls(ValueMap... calls) {
        ValueArray<ValueMap> a = new ValueArray<>();
        for (ValueMap m : calls) {
            a.add(m);
        }
        return XmlSerializer.store(a);
    }

    @Test
    public void answersCallsInOrderAndStopsAtTheFirstFailure() throws Exception {
        // A leading byte order mark must be accepted. The second call fails with Result 3, so the
        // third is never run and only two results come back.
        ValueArray<ValueMap> r = post("\uFEFF" + calls(
                map("Service", "GetSystemProps", "Property", "ro.build.version.sdk"),
                map("Service", "LogWriter", "Level", "Loud", "Tag", "t", "Message", "m"),
                map("Service", "GetSystemProps", "Property", "ro.product.model")));
        assertEquals(2, r.size());
        // Matches the SDK level the tests run under.
        assertEquals("35", r.get(0).getString("Data"));
        assertEquals(3, r.get(1).getInt("Result", -1));

        // An empty body still gets one result, with Result 2.
        ValueArray<ValueMap> empty = post("");
        assertEquals(1, empty.size());
        assertEquals(2, empty.get(0).getInt("Result", -1));
    }

    private NanoHTTPD server() throws Exception {
        // Reads the private _server field; renaming it in WebService breaks these tests.
        Field f = WebService.class.getDeclaredField("_server");
        f.setAccessible(true);
        return (NanoHTTPD) f.get(service.get());
    }

    /** The server's own handler, given a session from another device. */
    private ValueArray<ValueMap> serveRemote(String body) throws Exception {
        NanoHTTPD server = server();
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The session reports a non-local caller, so the device key check applies.
        NanoHTTPD.Response response = server.serve(new NanoHTTPD.IHTTPSession() {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(bytes);
            }

            @Override
            public boolean isLocalCall() {
                return false;
            }
        });
        ValueArray<ValueMap> results = new ValueArray<>();
        try (Scanner s = new Scanner(response.getData(), "UTF-8")) {
            XmlSerializer.load(results, s.useDelimiter("\\A").next());
        }
        return results;
    }

    @Test
    public void remoteCallersNeedTheDeviceKey() throws Exception {
        ValueMap call = map("Service", "GetSystemProps", "Property", "ro.build.version.sdk");
        // Without a Key entry, or with ID + 1, the first result is Result 8.
        assertEquals(8, serveRemote(calls(call)).get(0).getInt("Result", -1));
        assertEquals(8, serveRemote(calls(map("Key", String.valueOf(Core.getInstance().getID() + 1)), call)).get(0).getInt("Result", -1));
        // With the device ID as a decimal string, the key entry gives no result of its own, so one
        // call gives one result.
        ValueArray<ValueMap> ok = serveRemote(calls(map("Key", String.valueOf(Core.getInstance().getID())), call));
        assertEquals(1, ok.size());
        assertEquals("35", ok.get(0).getString("Data"));
    }

    @Test
    public void restartRunsStartupXml() throws Exception {
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "ACode/1CSupport");
        dir.mkdirs();
        String xml = calls(map("Service", "Vibration"));
        Files.write(new File(dir, "startup.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        NanoHTTPD old = server();
        // startId 2 because this is the service's second start. The restart hands startup.xml
        // unchanged to the tools activity as "Data".
        service.withIntent(new Intent().putExtra(WebService.RESTART, true)).startCommand(0, 2);
        Intent tools = shadowOf(service.get()).getNextStartedActivity();
        assertEquals("ru.jalnenor.1c.tools", tools.getAction());
        assertEquals(xml, tools.getStringExtra("Data"));
        // Waits up to 100 × 50 ms for _server to be replaced, then for the new socket.
        for (int i = 0; i < 100 && (server() == null || server() == old); i++) {
            Thread.sleep(50);
        }
        waitForPort(true);
        assertEquals(0, post(calls(map("Service", "Vibration"))).get(0).getInt("Result", -1));
    }
}
