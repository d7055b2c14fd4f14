package ru.jalnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.jalnenor.TestApp.call;
import static ru.jalnenor.TestApp.map;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.jalnenor.supporttool.R;
import ru.jalnenor.ui.Main;
import ru.jalnenor.utils.ValueArray;
import ru.jalnenor.utils.ValueMap;
import ru.jalnenor.utils.XmlSerializer;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Hands the intents that the app started to the widget service, as the system does. */
    private void deliver(ServiceController<WidgetService> service) {
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            service.withIntent(i).startCommand(0, 1);
        }
    }

    private String row(RemoteViewsFactory factory, int position) {
        RemoteViews views = factory.getViewAt(position);
        TextView text = (TextView) views.apply(app, new FrameLayout(app));
        return text.getText().toString();
    }

    @Test
    public void widgetToolSetsAndRemovesLines() {
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class).create();
        // Creating the widget makes the app start the widget service; deliver hands those intents
        // over.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ACodeAppWidgetProvider.class, R.layout.widget);
        deliver(service);

        ValueArray<ValueMap> commands = new ValueArray<>();
        commands.add(map("Service", "Vibration"));
        // Markup in Message is not shown; the row reads "Первая".
        assertEquals(0, call("WidgetTool", "Action", "Set", "Id", "a", "Message", "<b>Первая</b>", "Commands", commands).getInt("Result", -1));
        assertEquals(0, call("WidgetTool", "Action", "Set", "Id", "b", "Message", "Вторая").getInt("Result", -1));
        deliver(service);
        // After a Set, the last broadcast is DATA_CHANGED for this widget's id.
        Intent changed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(ACodeAppWidgetProvider.DATA_CHANGED, changed.getAction());
        assertEquals(widget, changed.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        service.destroy();

        // a new service keeps the stored lines
        service = Robolectric.buildService(WidgetService.class).create();
        // A factory from a new service reads the stored lines back in the order they were set.
        RemoteViewsFactory factory = service.get().onGetViewFactory(new Intent());
        assertEquals(2, factory.getCount());
        assertEquals("Первая", row(factory, 0));
        assertEquals("Вторая", row(factory, 1));

        assertEquals(0, call("WidgetTool", "Action", "Remove", "Id", "a").getInt("Result", -1));
        deliver(service);
        // The same factory shows the removal once the service has had its intents; no new factory
        // is needed.
        assertEquals(1, factory.getCount());
        assertEquals("Вторая", row(factory, 0));

        // Set without Message gives Result 2 and adds no line.
        assertEquals(2, call("WidgetTool", "Action", "Set", "Id", "c").getInt("Result", -1));
        assertEquals(0, call("WidgetTool", "Action", "Clear").getInt("Result", -1));
        deliver(service);
        assertEquals(1, factory.getCount());
        // An empty list still shows one placeholder row, so the count is 1, not 0.
        assertEquals("Нет новых извещений", row(factory, 0));
    }

    @Test
    public void aRowClickRunsItsCommands() {
        ValueArray<ValueMap> commands = new ValueArray<>();
        commands.add(map("Service", "GetSystemProps", "Property", "ro.build.version.sdk"));
        Intent click = WidgetService.buildSupportIntent(XmlSerializer.store(commands));
        assertEquals("ru.jalnenor.1c.tools", click.getAction());
        // An empty command string gives no intent.
        assertNull(WidgetService.buildSupportIntent(""));

        // Main run with the click intent executes the commands and returns their results as XML
        // under "Data".
        Activity main = Robolectric.buildActivity(Main.class, click.setClass(app, Main.class)).setup().get();
        ValueArray<ValueMap> results = new ValueArray<>();
        XmlSerializer.load(results, shadowOf(main).getResultIntent().getStringExtra("Data"));
        assertEquals("35", results.get(0).getString("Data"));
    }
}
