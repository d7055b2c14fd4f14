package ru.jalnenor.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.jalnenor.TestApp.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.util.Xml;
import android.widget.TextView;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import ru.jalnenor.ServiceDescriptor;
import ru.jalnenor.ServiceHelper;
import ru.jalnenor.TestApp;
import ru.jalnenor.ui.CustomActivity;
import ru.jalnenor.utils.ValueMap;

/**
 * BeanShell projects and extension packages.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptsTest {
    /**
     * Put before every script so the scripts can use short class names.
     */
    private static final String IMPORTS = "import android.app.*; import android.content.*; import android.os.*; "
            + "import android.view.*; import android.widget.*; import ru.jalnenor.*; import ru.jalnenor.helper.*; "
            + "import ru.jalnenor.utils.*;\n";

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    private static void script(File project, String name, String text) throws Exception {
        Files.write(new File(project, name).toPath(), (IMPORTS + text).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void projectScriptsAddServicesReceiversAndScreens() throws Exception {
        File project = new File(Environment.getExternalStorageDirectory(), "ACode/1CSupport/demo");
        project.mkdirs();
        // A script that fails to parse must not stop the later ones. Its error is logged under tag
        // "E", which is checked below.
        script(project, "00_broken.bsh", "this is not ( a script");
        script(project, "01_service.bsh", "Services.getInstance().addService(new ScriptHelper.Initializer() {\n"
                + "  void onInit(ServiceDescriptor d) { d.setName(\"Echo\");\n"
                + "    d.params().add(new ServiceDescriptor.MethodParam(\"Text\", ServiceDescriptor.MethodParamType.string, false)); }\n"
                + "}, new ScriptHelper.Executor() {\n"
                + "  ValueMap onExecute(Context ctx, ValueMap in) { ValueMap out = new ValueMap(); out.put(\"Result\", 0);\n"
                + "    out.put(\"Data\", in.getString(\"Text\") + \"@\" + folder.getName()); return out; }\n"
                + "});\n");
        script(project, "02_receiver.bsh", "ScriptHelper.registerLocalReceiver(new ScriptHelper.EventReceiver() {\n"
                + "  void onReceive(Context c, Intent i) { ACodeLogger.getInstance().log(\"got \" + i.getAction(), \"S\", false); }\n"
                + "}, new IntentFilter(\"script.EVENT\"));\n");
        script(project, "03_screen.bsh", "ActivityManager.getInstance().registerActivity(77, new ActivityManager.ActivityHelper() {\n"
                + "  void onCreate(Activity a, Bundle b) { TextView t = new TextView(a); t.setId(5); t.setText(\"Экран скрипта\"); a.setContentView(t); }\n"
                + "  void onSaveInstanceState(Activity a, Bundle b) {}\n"
                + "  boolean onCreateOptionsMenu(Activity a, Menu m) { return false; }\n"
                + "  boolean onOptionsItemSelected(Activity a, MenuItem i) { return false; }\n"
                + "  void onActivityResult(Activity a, int r, int c, Intent d) {}\n"
                + "  void onStart(Activity a) {}\n  void onStop(Activity a) {}\n  void onDestroy(Activity a) {}\n"
                + "  String getResourcesFolder() { return folder.getPath(); }\n"
                + "});\n");

        Services services = Services.getInstance();
        // Scripts load in the background. Waits up to 200 × 50 ms, about 10 s, for screen 77 to
        // register.
        for (int i = 0; i < 200 && ActivityManager.getInstance().getHelper(77) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(services.getService("Echo"));
        ValueMap echo = call("Echo", "Text", "привет");
        // "folder" in a script is its project directory, so Data ends in "@demo".
        assertEquals("привет@demo", echo.getString("Data"));
        // The result names the service that was called.
        assertEquals("Echo", echo.getString("Service"));
        // Calling Echo without Text gives Result 2.
        assertEquals(2, call("Echo").getInt("Result", -1));

        assertEquals(0, call("Broadcaster", "Intent", "script.EVENT").getInt("Result", -1));
        shadowOf(Looper.getMainLooper()).idle();
        List<?> got = call("LogReader", "Tag", "S").getArray("Data", null);
        assertEquals("got script.EVENT", ((ValueMap) got.get(0)).get("Message").toString());
        // The broken script must have left at least one entry under tag "E".
        assertTrue(call("LogReader", "Tag", "E").getArray("Data", null).size() > 0);

        assertTrue(ActivityManager.getInstance().startActivity(77, new Intent()));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CustomActivity screen = Robolectric.buildActivity(CustomActivity.class, started).setup().get();
        assertEquals("Экран скрипта", ((TextView) screen.findViewById(5)).getText().toString());
        // An unregistered screen id starts nothing and returns false.
        assertFalse(ActivityManager.getInstance().startActivity(78, new Intent()));
        // a screen started for a result stays in its caller's task
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityManager.getInstance().startActivityForResult(caller, 77, 1, new Intent());
        assertEquals(0, shadowOf(caller).getNextStartedActivityForResult().intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // A CustomActivity created for an unregistered id finishes itself.
        CustomActivity unknown = Robolectric.buildActivity(CustomActivity.class,
                new Intent().putExtra("__ACTIVITY_ID__", 78)).create().get();
        assertTrue(unknown.isFinishing());
    }

    /** A service class of an extension package: not a ServiceHelper, reached through invokeEx. */
    public static class Extension {
        String invokeEx(Context ctx, String params) {
            ValueMap in = new ValueMap();
            ru.jalnenor.utils.XmlSerializer.load(in, params);
            // The Service name comes from the runtime class, so a subclass reports
            // "DerivedExtension".
            ValueMap out = ServiceHelper.prepareResult(this);
            out.put("Data", in.getString("Name").toUpperCase());
            return ru.jalnenor.utils.XmlSerializer.store(out);
        }
    }

    public static class DerivedExtension extends Extension {
    }

    @Test
    public void extensionServicesAreCalledThroughInvokeEx() throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new StringReader("<services><service name=\"Upper\" class=\"x\"/></services>"));
        // Moves the parser to the service start tag that ServiceDescriptor reads.
        while (!"service".equals(xml.getName())) {
            xml.next();
        }
        Services.getInstance().addService(new ServiceDescriptor(xml, new DerivedExtension()));
        ValueMap r = call("Upper", "Name", "abc");
        assertEquals(0, r.getInt("Result", -1));
        assertEquals("ABC", r.getString("Data"));
        assertEquals("DerivedExtension", r.getString("Service"));

        // a package signed like the app but without res/xml/services.xml adds nothing
        Context app = RuntimeEnvironment.getApplication();
        // Gives the app and the extension package the same signature.
        Signature[] signed = {new Signature("0102")};
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signed;
        PackageInfo empty = new PackageInfo();
        empty.packageName = "ru.jalnenor.supporttool.extension.empty";
        empty.applicationInfo = new ApplicationInfo();
        empty.applicationInfo.packageName = empty.packageName;
        empty.signatures = signed;
        shadowOf(app.getPackageManager()).installPackage(empty);
        // Rebuilds Services with that package installed; the built-in "Halt" must still be
        // present.
        TestApp.reset();
        assertNotNull(Services.getInstance().getService("Halt"));
    }
}
