package ru.jalnenor.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.jalnenor.TestApp.call;
import static ru.jalnenor.TestApp.map;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import ru.jalnenor.ACodeLogger;
import ru.jalnenor.GPSTrackerService;
import ru.jalnenor.ServiceDescriptor;
import ru.jalnenor.TestApp;
import ru.jalnenor.WebService;
import ru.jalnenor.helper.instances.GetSystemProps;
import ru.jalnenor.supporttool.R;
import ru.jalnenor.ui.CustomActivity;
import ru.jalnenor.ui.HTMLActivity;
import ru.jalnenor.utils.ValueArray;
import ru.jalnenor.utils.ValueMap;
import ru.jalnenor.utils.ValueTable;

/**
 * Every service that Services.load registers, called as a local caller calls it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private static int result(ValueMap m) {
        return m.getInt("Result", -1);
    }

    @Test
    public void registryChecksServiceNamesAndParameters() {
        for (String name : Arrays.asList("GetSystemProps", "Vibration", "PlaySound", "Notification", "ZipTool",
                "ContentTool", "FtpTool", "LogWriter", "Chart", "GPSTracker", "LogReader", "BTReader", "WidgetTool",
                "StartApp", "WebView", "Broadcaster", "Dialogs", "Timer", "BarcodeBuilder", "Halt")) {
            assertNotNull(name, Services.getInstance().getService(name));
        }
        assertEquals(1, result(call("NoSuchService")));
        Services.getInstance().addService(new ServiceDescriptor("Props", "Свойства", new GetSystemProps()));
        assertEquals("35", call("Props", "Property", "ro.build.version.sdk").getString("Data"));
        assertEquals(2, result(call("GetSystemProps")));
        assertEquals(2, result(call("GetSystemProps", "Property", 5L)));
        assertEquals(2, result(call("Vibration", "Duration", "long")));
        // waiting services are refused to web callers
        ValueMap web = map("Service", "Dialogs", "@Content", new ValueMap());
        assertEquals(1, result(Services.getInstance().invoke(app, "Dialogs", web, true)));
    }

    @Test
    public void getSystemProps() {
        ValueMap r = call("GetSystemProps", "Property", "ro.build.version.sdk");
        assertEquals(0, result(r));
        assertEquals("35", r.getString("Data"));
        assertEquals("", call("GetSystemProps", "Property", "no.such.property").getString("Data"));
    }

    @Test
    public void vibration() {
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(0, result(call("Vibration", "Duration", 200L)));
        assertEquals(200, shadowOf(v).getMilliseconds());
        shadowOf(v).setHasVibrator(false);
        assertEquals(6, result(call("Vibration")));
    }

    @Test
    public void playSound() {
        // the app's sounds load asynchronously; until then Sound is busy
        assertEquals(7, result(call("PlaySound", "Sound", "beep")));
        assertEquals(0, result(call("PlaySound")));
    }

    @Test
    public void notificationChoosesIconByType() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, result(call("Notification", "Type", "Warning", "Message", map("Title", "Внимание", "Text", "текст"))));
        assertEquals(0, result(call("Notification", "Type", "Push", "Message", map("Title", "t", "Text", "x"))));
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_stat_notify_message_warning, n.icon);
        assertEquals("Внимание", shadowOf(n).getContentTitle().toString());
        assertEquals(3, result(call("Notification", "Type", "Other", "Message", map())));
    }

    @Test
    public void zipToolAddsListsTestsAndExtracts() throws Exception {
        File dir = tmp.newFolder("src");
        Files.write(new File(dir, "a.txt").toPath(), "первый".getBytes(StandardCharsets.UTF_8));
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/b.txt").toPath(), "second".getBytes(StandardCharsets.UTF_8));
        String zip = new File(tmp.getRoot(), "out.zip").getPath();
        ValueArray<String> files = new ValueArray<>();
        files.add(dir.getPath());

        assertEquals(0, result(call("ZipTool", "Action", "Add", "ZipFile", zip, "FileSet", files)));
        ValueMap list = call("ZipTool", "Action", "List", "ZipFile", zip);
        List<String> names = new ArrayList<>();
        for (Object o : list.getArray("Data", new ArrayList<>())) {
            names.add(((ValueMap) o).getString("Name"));
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("a.txt", "sub/b.txt"), names);
        assertEquals(0, result(call("ZipTool", "Action", "Test", "ZipFile", zip)));

        File dest = tmp.newFolder("dest");
        ValueArray<String> only = new ValueArray<>();
        only.add("b.txt");
        assertEquals(0, result(call("ZipTool", "Action", "Extract", "ZipFile", zip, "Destination", dest.getPath(), "FileSet", only)));
        assertEquals("second", new String(Files.readAllBytes(new File(dest, "sub/b.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(dest, "a.txt").exists());
    }

    @Test
    public void zipToolErrors() throws Exception {
        File bad = tmp.newFile("bad.zip");
        Files.write(bad.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        assertEquals(4, result(call("ZipTool", "Action", "List", "ZipFile", bad.getPath())));
        assertEquals(4, result(call("ZipTool", "Action", "Test", "ZipFile", bad.getPath())));
        assertEquals(2, result(call("ZipTool", "Action", "Add", "ZipFile", bad.getPath())));
        assertEquals(3, result(call("ZipTool", "Action", "Pack", "ZipFile", bad.getPath())));

        File evil = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            out.putNextEntry(new ZipEntry("../escape.txt"));
            out.write(1);
        }
        File dest = tmp.newFolder("d");
        assertEquals(0, result(call("ZipTool", "Action", "Extract", "ZipFile", evil.getPath(), "Destination", dest.getPath())));
        assertFalse(new File(tmp.getRoot(), "escape.txt").exists());
    }

    public static class People extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (!"people".equals(uri.getLastPathSegment())) {
                return null;
            }
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "name", "weight", "photo"});
            c.addRow(new Object[] {1L, "Анна", 55.5, new byte[] {7}});
            c.addRow(new Object[] {2L, "Борис", null, null});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contentToolReadsRowsAndColumns() {
        Robolectric.setupContentProvider(People.class, "test.people");
        ValueMap r = call("ContentTool", "Uri", "content://test.people/people");
        assertEquals(0, result(r));
        assertEquals(Arrays.asList("_id", "name", "weight", "photo"), r.getArray("Columns", null));
        ValueTable table = (ValueTable) r.get("Data");
        assertEquals(2, table.size());
        assertEquals("Анна", table.get(0).getString(1));
        assertEquals(55.5, table.get(0).getDouble(2), 0);
        assertArrayEquals(new byte[] {7}, ((ByteBuffer) table.get(0).get(3)).array());
        assertNull(table.get(1).get(2));
        assertEquals(3, result(call("ContentTool", "Uri", "content://test.people/other")));
        assertEquals(3, result(call("ContentTool", "Uri", "content://no.such.provider/x")));
    }

    @Test
    public void ftpToolPutsAndGets() throws Exception {
        FakeFtpServer server = new FakeFtpServer();
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("user", "secret", "/"));
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        fs.add(new FileEntry("/remote.txt", "с сервера"));
        server.setFileSystem(fs);
        server.start();
        try {
            String base = "ftp://user:secret@localhost:" + server.getServerControlPort();
            File local = tmp.newFile("local.txt");
            Files.write(local.toPath(), "на сервер".getBytes(StandardCharsets.UTF_8));
            ValueMap put = call("FtpTool", "Action", "Put", "Url", base + "/up.txt", "File", local.getPath(), "Passive", true);
            assertEquals(0, result(put));
            assertTrue(put.getString("ServerStatus").startsWith("226"));
            assertTrue(fs.exists("/up.txt"));

            File got = new File(tmp.getRoot(), "got.txt");
            assertEquals(0, result(call("FtpTool", "Action", "Get", "Url", base + "/remote.txt", "File", got.getPath(), "Passive", true)));
            assertEquals("с сервера", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));

            String wrong = "ftp://user:bad@localhost:" + server.getServerControlPort() + "/remote.txt";
            assertEquals(5, result(call("FtpTool", "Action", "Get", "Url", wrong, "File", got.getPath())));
            assertEquals(4, result(call("FtpTool", "Action", "Put", "Url", base + "/x", "File", tmp.getRoot().getPath())));
            assertEquals(3, result(call("FtpTool", "Action", "Get", "Url", "not a url", "File", got.getPath())));
        } finally {
            server.stop();
        }
    }

    @Test
    public void logWriterWritesAtLevel() {
        assertEquals(0, result(call("LogWriter", "Level", "warn", "Tag", "Test1C", "Message", "сообщение")));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Test1C").get(0);
        assertEquals(Log.WARN, item.type);
        assertEquals("сообщение", item.msg);
        assertEquals(3, result(call("LogWriter", "Level", "Fatal", "Tag", "t", "Message", "m")));
    }

    @Test
    public void chartShowsValuesOnItsScreenAndCloses() {
        ValueArray<Object> values = new ValueArray<>();
        values.add(1L);
        values.add(5L);
        values.add(2.5);
        assertEquals(0, result(call("Chart", "Action", "Show", "Title", "Продажи", "Values", values)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<CustomActivity> screen = Robolectric.buildActivity(CustomActivity.class, started).setup();
        assertEquals("Продажи", screen.get().getTitle().toString());
        Bitmap chart = ((BitmapDrawable) ((ImageView) screen.get().findViewById(R.id.v_chart)).getDrawable()).getBitmap();
        boolean line = false;
        for (int x = 0; x < chart.getWidth() && !line; x += 4) {
            for (int y = 0; y < chart.getHeight() && !line; y++) {
                line = chart.getPixel(x, y) == Color.BLUE;
            }
        }
        assertTrue(line);
        assertEquals(0, result(call("Chart", "Action", "Close")));
        assertTrue(screen.get().isFinishing());
        assertEquals(3, result(call("Chart", "Action", "Zoom")));
    }

    @Test
    public void gpsTrackerRecordsWhileRunning() {
        assertEquals(10, result(call("GPSTracker", "Action", "Get")));
        assertEquals(0, result(call("GPSTracker", "Action", "Start", "Provider", "gps", "Interval", 1000L)));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("gps", start.getStringExtra("Provider"));
        assertEquals(1000, start.getIntExtra(GPSTrackerService.PARAM_INTERVAL, 0));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled("gps", true);
        ServiceController<GPSTrackerService> tracker = Robolectric.buildService(GPSTrackerService.class, start).create().startCommand(0, 1);
        Location fix = new Location("gps");
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        tracker.get().onLocationChanged(fix);

        ValueMap got = call("GPSTracker", "Action", "Get");
        assertEquals(0, result(got));
        List<?> points = got.getArray("Data", null);
        assertEquals(1, points.size());
        assertEquals(55.75, ((ValueMap) points.get(0)).getDouble("Latitude"), 0);
        assertTrue(call("GPSTracker", "Action", "Get").getArray("Data", null).isEmpty());

        assertEquals(0, result(call("GPSTracker", "Action", "Stop")));
        assertEquals(GPSTrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        tracker.destroy();
        assertEquals(10, result(call("GPSTracker", "Action", "Get")));
        assertEquals(3, result(call("GPSTracker", "Action", "Pause")));
    }

    @Test
    public void logReaderReturnsEntriesFromTime() {
        ACodeLogger.getInstance().log("событие", "T", false);
        ValueMap r = call("LogReader", "Tag", "T");
        List<?> entries = r.getArray("Data", null);
        assertEquals(1, entries.size());
        assertEquals("событие", ((ValueMap) entries.get(0)).get("Message").toString());
        assertTrue(call("LogReader", "FromTime", System.currentTimeMillis() + 60000, "Tag", "T").getArray("Data", null).isEmpty());
    }

    @Test
    public void btReaderListsConnectsAndReadsLines() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        assertEquals(6, result(call("BTReader", "Action", "List")));
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(scanner).setName("Scanner");
        shadowOf(adapter).setBondedDevices(Collections.singleton(scanner));

        ValueMap list = call("BTReader", "Action", "List");
        assertEquals("00:11:22:33:44:55", ((ValueMap) list.getArray("Data", null).get(0)).getString("Address"));
        assertEquals(3, result(call("BTReader", "Action", "Connect", "Address", "AA:AA:AA:AA:AA:AA")));
        assertEquals(0, result(call("BTReader", "Action", "Connect", "Address", "00:11:22:33:44:55")));

        Field f = ShadowBluetoothDevice.class.getDeclaredField("bluetoothSocket");
        f.setAccessible(true);
        BluetoothSocket socket = (BluetoothSocket) f.get(null);
        PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write("4600000000000\n".getBytes(StandardCharsets.US_ASCII));
        feeder.flush();
        List<?> lines = Collections.emptyList();
        for (int i = 0; i < 100 && lines.isEmpty(); i++) {
            Thread.sleep(20);
            lines = call("BTReader", "Action", "Read").getArray("Data", null);
        }
        assertEquals(Arrays.asList("4600000000000"), lines);
        assertEquals(0, result(call("BTReader", "Action", "Disconnect")));
        assertEquals(3, result(call("BTReader", "Action", "Scan")));
    }

    @Test
    public void startAppPassesParametersAsExtras() {
        ComponentName target = new ComponentName("com.example.target", "com.example.target.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, launcher);

        assertEquals(0, result(call("StartApp", "Package", "com.example.target", "Count", 3L, "Flag", true, "Name", "x")));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(3, started.getIntExtra("Count", 0));
        assertTrue(started.getBooleanExtra("Flag", false));
        assertEquals("x", started.getStringExtra("Name"));
        assertEquals(3, result(call("StartApp", "Package", "com.example.none")));
    }

    @Test
    public void webViewShowsHtmlOrUrl() {
        assertEquals(0, result(call("WebView", "Html", "<b>привет</b>", "Url", "http://localhost/")));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HTMLActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("<b>привет</b>", started.getStringExtra("Html"));
        assertFalse(started.hasExtra("Url"));
        HTMLActivity screen = Robolectric.buildActivity(HTMLActivity.class, started).setup().get();
        assertNotNull(screen.findViewById(R.id.v_html));
        assertEquals(3, result(call("WebView", "Url", "")));
    }

    @Test
    public void broadcasterSendsSystemOrLocalIntents() {
        final List<Intent> local = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        }, new IntentFilter("test.LOCAL"));

        assertEquals(0, result(call("Broadcaster", "Intent", "#Intent;action=test.GLOBAL;S.k=v;end", "SendAsBroadcast", true)));
        Intent global = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("test.GLOBAL", global.getAction());
        assertEquals("v", global.getStringExtra("k"));

        assertEquals(0, result(call("Broadcaster", "Intent", "test.LOCAL")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, local.size());
        assertEquals(3, result(call("Broadcaster", "Intent", "#Intent;action=x")));
    }

    @Test
    public void timerRunsItsCommandUntilStopped() {
        ValueMap command = map("Service", "LogWriter", "Level", "Info", "Tag", "TimerTest", "Message", "tick");
        ValueMap started = call("Timer", "Action", "start", "Interval", 5000L, "Command", command);
        assertEquals(0, result(started));
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tick", ShadowLog.getLogsForTag("TimerTest").get(0).msg);

        assertEquals(0, result(call("Timer", "Action", "stop", "Id", (long) started.getInt("Id", 0))));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void barcodeBuilderDrawsPng() {
        ValueMap r = call("BarcodeBuilder", "Type", "CODE_128", "Value", "ABC-123", "Width", 300L, "Height", 120L,
                "Rotate", 90L, "ShowValue", true);
        assertEquals(0, result(r));
        byte[] png = ((ByteBuffer) r.get("Data")).array();
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(120, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
        assertEquals(Color.WHITE, bitmap.getPixel(0, 0));

        assertEquals(3, result(call("BarcodeBuilder", "Type", "NOPE", "Value", "1", "Width", 10L, "Height", 10L)));
        assertEquals(3, result(call("BarcodeBuilder", "Type", "EAN_13", "Value", "letters", "Width", 100L, "Height", 50L)));
    }

    @Test
    public void haltStopsTheAppAfterAnswering() {
        assertEquals(0, result(call("Halt")));
        assertNull(shadowOf(app).getNextStoppedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(WebService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(GPSTrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
