/*
 * Keeps one lazily created registry of callable services, keyed by endpoint name. On its first
 * load it reads a list of disabled endpoints from external storage, registers the built-in
 * descriptors with their declared parameters (some only when hardware or the SDK level allows),
 * then adds descriptors declared in XML by installed extension packages, and starts a thread that
 * scans project folders. Callers dispatch either through the raw invoke, which looks up the
 * "Service" key, or through the checked invoke, which validates the web flag and parameters and
 * logs the result code. finish sends a service's outcome back as a local broadcast.
 */
package ru.jalnenor.helper;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.jalnenor.ACodeLogger;
import ru.jalnenor.Core;
import ru.jalnenor.Perferences;
import ru.jalnenor.ServiceDescriptor;
import ru.jalnenor.ServiceHelper;
import ru.jalnenor.WebService;
import ru.jalnenor.helper.bsh.BSHProject;
import ru.jalnenor.helper.instances.BTReader;
import ru.jalnenor.helper.instances.BarcodeBuilder;
import ru.jalnenor.helper.instances.Broadcaster;
import ru.jalnenor.helper.instances.Chart;
import ru.jalnenor.helper.instances.ContentTool;
import ru.jalnenor.helper.instances.Dialogs;
import ru.jalnenor.helper.instances.FakeSMS;
import ru.jalnenor.helper.instances.FtpTool;
import ru.jalnenor.helper.instances.GPSTracker;
import ru.jalnenor.helper.instances.GetSystemProps;
import ru.jalnenor.helper.instances.Halt;
import ru.jalnenor.helper.instances.LogReader;
import ru.jalnenor.helper.instances.LogWriter;
import ru.jalnenor.helper.instances.NFCReader;
import ru.jalnenor.helper.instances.Notification;
import ru.jalnenor.helper.instances.PlaySound;
import ru.jalnenor.helper.instances.StartApp;
import ru.jalnenor.helper.instances.Timer;
import ru.jalnenor.helper.instances.Vibration;
import ru.jalnenor.helper.instances.WebView;
import ru.jalnenor.helper.instances.WidgetTool;
import ru.jalnenor.helper.instances.ZipTool;
import ru.jalnenor.utils.ValueMap;
import ru.jalnenor.utils.XmlSerializer;

public class Services {
    /**
     * Resolves to "ru.jalnenor.helper.Services.finished" and is the action of the local broadcast
     * that finish sends.
     */
    public static final String ACTION_FINISHED = Services.class.getName() + ".finished";

    private static Services _instance;

    /**
     * Builds the registry and runs load on the first call only, so the disabled list, the hardware
     * checks and the package scan reflect the device state at that moment until reload is called.
     */
    public static Services getInstance() {
        if (_instance == null) {
            _instance = new Services();
            _instance.load();
        }
        return _instance;
    }

    /**
     * Keys are endpoint names in their original case, and get and invoke look them up
     * case-sensitively; registering a second descriptor with the same endpoint replaces the first.
     */
    private Map<String, ServiceDescriptor> _services;
    /**
     * Holds lower-cased lines of the disabled file, one endpoint per entry, compared without
     * trimming.
     */
    private ArrayList<String> _ignore;

    private Services() {
        _services = new HashMap<>();
        _ignore = new ArrayList<>();
    }

    /**
     * A descriptor is dropped when its lower-cased endpoint is in the ignore list or it has no
     * invoker. For example, a disabled line "VIBRATION" becomes "vibration", matches
     * "Vibration".toLowerCase(), and the Vibration service is never registered.
     */
    public void addService(ServiceDescriptor service) {
        if (!_ignore.contains(service.ENDPOINT.toLowerCase()) && service.hasInvoker()) {
            _services.put(service.ENDPOINT, service);
            ACodeLogger.getInstance().log("Загружен " + service.ENDPOINT, true);
        }
    }

    /**
     * Any exception while building the ScriptHelper is logged at level "E" and swallowed, so a
     * broken script adds nothing instead of aborting the caller.
     */
    public void addService(ScriptHelper.Initializer initializer, ScriptHelper.Executor executor) {
        try {
            ScriptHelper helper = new ScriptHelper(initializer, executor);
            addService(helper.getDescriptor());
        } catch (Exception e) {
            ACodeLogger.getInstance().log("Ошибка BSH: " + e.getMessage(), "E", true);
        }
    }

    public ServiceDescriptor getService(String name) {
        return _services.get(name);
    }

    /**
     * Takes the endpoint from the request's "Service" entry and performs no parameter or web
     * checks. It returns null when that entry is missing, when no service has that name, or when
     * the service itself returns null.
     */
    public ValueMap invoke(final Context context, ValueMap request) {
        ValueMap response = null;
        String serviceName = request.getString("Service");
        if (serviceName != null) {
            ServiceDescriptor service = _services.get(serviceName);
            if (service != null) {
                response = service.invoke(context, request);
            }
        }
        return response;
    }

    /**
     * Always returns a map: it starts as Result = E_INVALID_SERVICE, which is what comes back for
     * an unknown name, for a service not allowed from the web when fromWeb is true, and when the
     * service returns null.
     */
    public ValueMap invoke(final Context context, final String name, final ValueMap request, boolean fromWeb) {
        ValueMap response = new ValueMap();
        try {
            response.put("Result", ServiceHelper.E_INVALID_SERVICE);
            final ServiceDescriptor service = _services.get(name);
            if (service == null) {
                return response;
            }
            if (fromWeb && !service.ALLOW_FROM_WEB) {
                return response;
            }
            // Parameters are checked in declaration order, and the first one that fails
            // ServiceHelper.checkParams ends the call with E_INVALID_PARAMS, so the service is
            // never invoked.
            for (ServiceDescriptor.MethodParam param : service.params()) {
                if (!ServiceHelper.checkParams(request, param.NAME, param.TYPE, param.OPTIONAL)) {
                    response.put("Result", ServiceHelper.E_INVALID_PARAMS);
                    return response;
                }
            }
            ValueMap payload = service.invoke(context, request);
            if (payload != null) {
                response = payload;
            }
            return response;
        } finally {
            if (Perferences.getInstance().LogExecution()) {
                // The code is copied into a final local so the posted Runnable logs the value seen
                // now, even though it runs later through Core.invoke.
                final int code = response.getInt("Result", 0);
                Core.getInstance().invoke(new Runnable() {
                    @Override
                    public void run() {
                        ACodeLogger.getInstance().log("Вызван " + name + ", результат " + code);
                    }
                });
            }
        }
    }

    private void load() {
        ACodeLogger.getInstance().log("Инициализация служб...");
        // Creates the ACode folder and opens it to every user. The disabled list and the project
        // folders both live under it.
        File acodeFolder = new File(Environment.getExternalStorageDirectory(), "/ACode");
        acodeFolder.mkdirs();
        acodeFolder.setWritable(true, false);
        acodeFolder.setReadable(true, false);
        acodeFolder.setExecutable(true, false);
        File disabledList = new File(acodeFolder, "disabled");
        // Clearing first lets reload reread the file; without it, entries removed from the file
        // would stay disabled.
        _ignore.clear();
        if (disabledList.exists()) {
            try {
                LineNumberReader lnr = new LineNumberReader(
                        new InputStreamReader(new FileInputStream(disabledList), Charset.forName("utf-8"))
                );
                while (true) {
                    String line = lnr.readLine();
                    if (line == null) {
                        lnr.close();
                        break;
                    }
                    // If reading fails partway, the lines already read stay in the ignore list and
                    // loading continues.
                    _ignore.add(line.toLowerCase());
                }
            } catch (IOException e) {
                // Не фатально
            }
        }
        // Every built-in uses the class's simple name as its endpoint and the fully qualified name
        // as its invoker. Each MethodParam gives a request key, its expected type and a boolean
        // that is handed to checkParams as OPTIONAL.
        addService(new ServiceDescriptor(GetSystemProps.class.getSimpleName(), "Получение информации о системе", GetSystemProps.class.getName()) {{
            params().add(new MethodParam("Property", MethodParamType.string, false));
        }});
        addService(new ServiceDescriptor(Vibration.class.getSimpleName(), "Вибрация", Vibration.class.getName()) {{
            params().add(new MethodParam("Duration", MethodParamType.decimal, true));
        }});
        addService(new ServiceDescriptor(PlaySound.class.getSimpleName(), "Воспроизведение звука", PlaySound.class.getName()) {{
            params().add(new MethodParam("Ringtone", MethodParamType.string, true));
            params().add(new MethodParam("Sound", MethodParamType.string, true));
            params().add(new MethodParam("Music", MethodParamType.string, true));
        }});
        addService(new ServiceDescriptor(Notification.class.getSimpleName(), "Извещения", Notification.class.getName()) {{
            params().add(new MethodParam("Type", MethodParamType.string, false));
            params().add(new MethodParam("Message", MethodParamType.map, false));
        }});
        addService(new ServiceDescriptor(ZipTool.class.getSimpleName(), "Работа с zip-архивами", ZipTool.class.getName()) {{
            params().add(new MethodParam("Action", MethodParamType.string, false));
            params().add(new MethodParam("ZipFile", MethodParamType.string, false));
            params().add(new MethodParam("FileSet", MethodParamType.array, true));
            params().add(new MethodParam("Level", MethodParamType.decimal, true));
            params().add(new MethodParam("Destination", MethodParamType.string, true));
        }});
        addService(new ServiceDescriptor(ContentTool.class.getSimpleName(), "Работа с Uri", ContentTool.class.getName()) {{
            params().add(new MethodParam("Uri", MethodParamType.string, false));
        }});
        addService(new ServiceDescriptor(FtpTool.class.getSimpleName(), "Работа с FTP", FtpTool.class.getName()) {{
            params().add(new MethodParam("Action", MethodParamType.string, false));
            params().add(new MethodParam("Url", MethodParamType.string, false));
            params().add(new MethodParam("File", MethodParamType.string, false));
            params().add(new MethodParam("Passive", MethodParamType.bool, true));
        }});
        addService(new ServiceDescriptor(LogWriter.class.getSimpleName(), "Работа с logcat", LogWriter.class.getName()) {{
            params().add(new MethodParam("Level", MethodParamType.string, false));
            params().add(new MethodParam("Tag", MethodParamType.string, false));
            params().add(new MethodParam("Message", MethodParamType.string, false));
        }});
        addService(new ServiceDescriptor(Chart.class.getSimpleName(), "Графики", Chart.class.getName()) {{
            params().add(new MethodParam("Action", MethodParamType.string, false));
        }});
        // NFC is registered only if an adapter exists and is enabled at load time. Turning NFC on
        // later has no effect until reload.
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(Core.getInstance());
        if (nfc != null && nfc.isEnabled()) {
            addService(new ServiceDescriptor(NFCReader.class.getSimpleName(), "Работа с NFC метками", NFCReader.class.getName()) {{
                params().add(new MethodParam("Action", MethodParamType.string, false));
            }});
        }
        addService(new ServiceDescriptor(GPSTracker.class.getSimpleName(), "Работа с GPS треком", GPSTracker.class.getName()) {{
            params().add(new MethodParam("Action", MethodParamType.string, false));
            params().add(new MethodParam("Provider", MethodParamType.string, true));
        }});
        addService(new ServiceDescriptor(LogReader.class.getSimpleName(), "Чтение внутреннего лога", LogReader.class.getName()) {{
            params().add(new MethodParam("FromTime", MethodParamType.decimal, true));
        }});
        // Bluetooth is registered only when the device reports a default adapter.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            addService(new ServiceDescriptor(BTReader.class.getSimpleName(), "Работа с Bluetooth сканерами", BTReader.class.getName()) {{
                params().add(new MethodParam("Action", MethodParamType.string, false));
                params().add(new MethodParam("Address", MethodParamType.string, true));
            }});
        }
        addService(new ServiceDescriptor(WidgetTool.class.getSimpleName(), "Работа с виджетами", WidgetTool.class.getName()) {{
            params().add(new MethodParam("Action", MethodParamType.string, false));
            params().add(new MethodParam("Id", MethodParamType.string, true));
        }});
        addService(new ServiceDescriptor(StartApp.class.getSimpleName(), "Запуск приложения", StartApp.class.getName()) {{
            params().add(new MethodParam("Package", MethodParamType.string, false));
        }});
        addService(new ServiceDescriptor(WebView.class.getSimpleName(), "Просмотр HTML", WebView.class.getName()) {{
            params().add(new MethodParam("Url", MethodParamType.string, true));
            params().add(new MethodParam("Html", MethodParamType.string, true));
        }});
        // Registered only below API level 23 (M).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            addService(new ServiceDescriptor(FakeSMS.class.getSimpleName(), "Fake SMS", FakeSMS.class.getName()) {{
                params().add(new MethodParam("Sender", MethodParamType.string, false));
                params().add(new MethodParam("Message", MethodParamType.string, false));
            }});
        }
        addService(new ServiceDescriptor(Broadcaster.class.getSimpleName(), "Event Broadcaster", Broadcaster.class.getName()) {{
            params().add(new MethodParam("Intent", MethodParamType.string, false));
            params().add(new MethodParam("SendAsBroadcast", MethodParamType.bool, true));
        }});
        // Unlike the others, Dialogs and Halt use the four-argument constructor, passing true and
        // false respectively.
        addService(new ServiceDescriptor(Dialogs.class.getSimpleName(), "Диалоги", Dialogs.class.getName(), true) {{
            params().add(new MethodParam("Title", MethodParamType.string, true));
            params().add(new MethodParam("@Content", MethodParamType.map, false));
            params().add(new MethodParam("Buttons", MethodParamType.array, true));
        }});
        addService(new ServiceDescriptor(Timer.class.getSimpleName(), "Таймеры", Timer.class.getName()) {{
            params().add(new MethodParam("Action", MethodParamType.string, false));
            params().add(new MethodParam("Interval", MethodParamType.decimal, true));
            params().add(new MethodParam("Id", MethodParamType.decimal, true));
            params().add(new MethodParam("Command", MethodParamType.map, true));
        }});
        addService(new ServiceDescriptor(BarcodeBuilder.class.getSimpleName(), "Баркод генератор", BarcodeBuilder.class.getName()) {{
            params().add(new MethodParam("Type", MethodParamType.string, false));
            params().add(new MethodParam("Value", MethodParamType.string, false));
            params().add(new MethodParam("Width", MethodParamType.decimal, false));
            params().add(new MethodParam("Height", MethodParamType.decimal, false));
            params().add(new MethodParam("Rotate", MethodParamType.decimal, true));
            params().add(new MethodParam("ShowValue", MethodParamType.bool, true));
        }});
        addService(new ServiceDescriptor(Halt.class.getSimpleName(), "Останов", Halt.class.getName(), false));
        // Extension packages must both start with the given prefix and be signed with the same
        // certificate as this app. Otherwise they are skipped before any of their code is loaded.
        for (PackageInfo pi : Core.getInstance().getPackageManager().getInstalledPackages(0)) {
            if (pi.packageName.startsWith("ru.jalnenor.supporttool.extension")
                    && Core.getInstance().getPackageManager().checkSignatures(
                    Core.getInstance().getPackageName(), pi.packageName) == PackageManager.SIGNATURE_MATCH) {
                try {
                    Resources res = Core.getInstance().getPackageManager().getResourcesForApplication(pi.applicationInfo);
                    // getIdentifier returns 0 when the package has no xml/services resource, and
                    // getXml(0) then throws Resources.NotFoundException, which the outer catch
                    // swallows, so that package adds nothing.
                    int resXmlList = res.getIdentifier("services", "xml", pi.packageName);
                    XmlPullParser resXml = res.getXml(resXmlList);
                    // The package context is created with CONTEXT_INCLUDE_CODE so its class loader
                    // can load the extension classes named in the XML.
                    Context context = Core.getInstance().createPackageContext(pi.packageName,
                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                    try {
                        int eventType = resXml.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                if ("service".equals(resXml.getName())) {
                                    String className = resXml.getAttributeValue(null, "class");
                                    try {
                                        // Each class is loaded and initialised through the
                                        // extension's class loader and built with its no-argument
                                        // constructor. The descriptor is then read from the parser
                                        // while it still sits on this service tag.
                                        Class<?> cls = Class.forName(className, true, context.getClassLoader());
                                        Object cl = cls.newInstance();
                                        addService(new ServiceDescriptor(resXml, cl));
                                    } catch (Exception e) {
                                        // A failure for one service is printed and skipped, and
                                        // parsing moves on to the next tag.
                                        e.printStackTrace();
                                    }
                                }
                            }
                            eventType = resXml.next();
                        }
                    } catch (XmlPullParserException | IOException ignored) {
                    }
                } catch (PackageManager.NameNotFoundException | Resources.NotFoundException ignored) {
                }
            }
        }
        // Project folders are processed on a separate thread, so load and getInstance return
        // before the BSHProject constructors have run for every folder.
        new Thread() {
            @Override
            public void run() {
                File supportFolder = new File(Environment.getExternalStorageDirectory(), "/ACode/1CSupport");
                supportFolder.mkdirs();
                supportFolder.setReadable(true, false);
                supportFolder.setWritable(true, false);
                supportFolder.setExecutable(true, false);
                // listFiles returns null when the folder could not be created or read, and then no
                // project is processed.
                File[] projects = supportFolder.listFiles();
                if (projects != null) {
                    for (File project : projects) {
                        // Only subdirectories count as projects; plain files in the folder are
                        // ignored.
                        if (project.isDirectory()) {
                            new BSHProject(project);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * The service map is cleared here and the ignore list inside load, so both are rebuilt from
     * scratch. The project thread starts again, and the WebService is then sent a RESTART request.
     */
    public void reload() {
        _services.clear();
        load();
        Core.getInstance().startService(new Intent(Core.getInstance(), WebService.class).putExtra(WebService.RESTART, true));
    }

    /**
     * The response starts from ServiceHelper.prepareResult. A non-null result is nested under
     * "Data"; a null one sets Result to the string "Service" instead.
     */
    public static void finish(final ServiceHelper service, final ValueMap result) {
        ValueMap response = ServiceHelper.prepareResult(service);
        if (result != null) {
            response.put("Data", result);
        } else {
            response.put("Result", "Service");
        }
        // The response travels as an XML string in the "Data" extra, so receivers must deserialize
        // it with XmlSerializer.
        Intent finished = new Intent(ACTION_FINISHED).putExtra("Data", XmlSerializer.store(response));
        Core.getInstance().sendLocal(finished);
    }
}
