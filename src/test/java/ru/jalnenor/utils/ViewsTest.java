package ru.jalnenor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.jalnenor.TestApp.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearGauge;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.jalnenor.Perferences;
import ru.jalnenor.TestApp;
import ru.jalnenor.supporttool.R;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Each test starts from the app state that TestApp.reset restores. The preference test
        // also relies on it to reload stored values.
        TestApp.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private static ValueArray<ValueMap> list(ValueMap... maps) {
        ValueArray<ValueMap> a = new ValueArray<>();
        for (ValueMap m : maps) {
            a.add(m);
        }
        return a;
    }

    @Test
    public void viewUtilBuildsNamedViewsAndReadsTheirValues() {
        ValueArray<String> items = new ValueArray<>();
        items.add("один");
        items.add("два");
        // Keys starting with @ drive the builder. Other keys name setters that take the given
        // value, so numbers are passed as Long.
        ValueMap layout = map("@Type", "RelativeLayout", "@Content", list(
                map("@Type", "EditText", "@Name", "name", "setText", "Иван"),
                map("@Type", "CheckBox", "@Name", "agree", "setChecked", true, "setText", "Согласен"),
                map("@Type", "LinearGauge", "@Name", "level", "setMax", 10L, "setProgress", 4L),
                map("@Type", "Spinner", "@Name", "choice", "@AdapterData", items),
                map("@Type", "TextView", "setText", "под полем", "@Layout", map("@", "x")),
                map("@Type", "java.lang.String")));
        Map<String, View> named = new HashMap<>();
        RelativeLayout root = (RelativeLayout) ViewUtil.buildViewFromXML(context, layout, null, named);
        // There are six entries but only five children, because the java.lang.String entry is not
        // a view and must add nothing.
        assertEquals(5, root.getChildCount());
        assertTrue(named.get("level") instanceof LinearGauge);
        assertEquals("Согласен", ((CheckBox) named.get("agree")).getText().toString());
        assertEquals(2, ((Spinner) named.get("choice")).getAdapter().getCount());

        ((EditText) named.get("name")).setText("Пётр");
        // Only entries with @Name land in the map, so the unnamed TextView is not read back.
        ValueMap values = ViewUtil.getValues(named);
        assertEquals("Пётр", values.getString("name"));
        assertTrue(values.getBoolean("agree", false));
        assertEquals(4, values.getInt("level", 0));
        // A spinner reports its selected position, here the first item. The -1 default would show
        // that the key is missing.
        assertEquals(0, values.getInt("choice", -1));
        // An unknown type yields null instead of throwing.
        assertNull(ViewUtil.buildViewFromXML(context, map("@Type", "NoSuchWidget"), null, named));
    }

    @Test
    public void binderTiesPreferencesToTheSettingsSwitches() throws Exception {
        // Passing a parent with attachToRoot false resolves layout params without adding the view
        // to that parent.
        View settings = LayoutInflater.from(context).inflate(R.layout.settings, new LinearLayout(context), false);
        Perferences p = Perferences.getInstance();
        Binder.getBinder(Perferences.class).bindTo(p, settings);
        CompoundButton server = settings.findViewById(R.id.sw_webserver);
        CompoundButton network = settings.findViewById(R.id.sw_network);
        // After reset the defaults are web server on and log off.
        assertTrue(server.isChecked());
        assertFalse(((CompoundButton) settings.findViewById(R.id.sw_log)).isChecked());
        // Binding is two-way, so toggling a switch updates the preference object at once.
        server.setChecked(false);
        network.setChecked(false);
        assertFalse(p.AllowWebServer());
        assertFalse(p.AllowWebOnNetwork());

        p.store();
        // Storing and then resetting proves the change was persisted, while the untouched
        // StartOnBoot keeps its value.
        TestApp.reset();
        assertFalse(Perferences.getInstance().AllowWebServer());
        assertTrue(Perferences.getInstance().StartOnBoot());
    }

    public static class Model {
        /**
         * View ids 1 to 3 match the ids set in binderShowsResourcesAndSetsThroughMethods. The
         * string dataType shows this int as a string resource.
         */
        @Binder.BindTo(viewId = 1, dataType = Binder.BindTo.DataType.string)
        int title = R.string.app_name;
        /**
         * Writes go through setCount, which multiplies, so typing 5 gives 50 rather than 5.
         */
        @Binder.BindTo(viewId = 2, set = "setCount")
        int count = 3;
        /**
         * Edits to this view must not reach the field.
         */
        @Binder.BindTo(viewId = 3, readOnly = true)
        String note = "только чтение";

        void setCount(String value) {
            count = Integer.parseInt(value) * 10;
        }
    }

    @Test
    public void binderShowsResourcesAndSetsThroughMethods() {
        LinearLayout root = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(1);
        EditText count = new EditText(context);
        count.setId(2);
        EditText note = new EditText(context);
        note.setId(3);
        root.addView(title);
        root.addView(count);
        root.addView(note);
        Model m = new Model();
        Binder.getBinder(Model.class).bindTo(m, root);
        assertEquals("Утилиты 1C", title.getText().toString());
        assertEquals("3", count.getText().toString());
        count.setText("5");
        assertEquals(50, m.count);
        note.setText("другое");
        assertEquals("только чтение", m.note);
    }
}
