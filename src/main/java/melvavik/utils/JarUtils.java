package melvavik.utils;

import java.lang.reflect.Method;

/**
 * Static helpers for reflection on loaded classes.
 */
public class JarUtils {

	private JarUtils() {
	}

	/**
	 * Finds a method by name alone, declared by the class or one of its superclasses; the class's
	 * own declaration wins. Returns null when none has that name.
	 */
	public static Method getMethod(Class<?> clazz, String name) {
		// Overloads are not told apart: the first match getDeclaredMethods gives is returned, and
		// that order is unspecified.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name))
					return m;
		return null;
	}
}
