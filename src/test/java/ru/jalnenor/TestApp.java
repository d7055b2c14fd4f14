package ru.jalnenor;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import ru.jalnenor.helper.Services;
import ru.jalnenor.utils.ValueMap;

/**
 * Test helper: the app's singletons outlive a test under Robolectric, so each test drops them and
 * builds them again on its own Core.
 */
public final class TestApp {
    private TestApp() {
    }

    public static void reset() throws Exception {
        // Clears the static _instance field of each singleton, so its next getInstance builds it
        // again. Each of the three classes must keep that field name, or this throws
        // NoSuchFieldException.
        for (Class<?> c : new Class<?>[] {Services.class, Perferences.class, ACodeLogger.class}) {
            Field f = c.getDeclaredField("_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** A Map of name, value pairs. */
    public static ValueMap map(Object... pairs) {
        ValueMap m = new ValueMap();
        // Arguments must alternate String name and value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /** Calls a service as a local caller does. */
    public static ValueMap call(String service, Object... params) {
        ValueMap m = map(params);
        // Set after the params, so it overrides any "Service" passed among them.
        m.put("Service", service);
        return Services.getInstance().invoke(RuntimeEnvironment.getApplication(), service, m, false);
    }
}
