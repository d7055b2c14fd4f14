package melvavik.configurations;

import melvavik.annotations.Property;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Properties;

/**
 * This class represent a UTF-8 properties file.<br>
 * Annotate the fields with the {@link Property} annotation to load it.<br>
 */
public class ConfigFile {

	/**
	 * Mutable and public, so changing it affects every later path-based load.
	 */
	public static String CONFIG_FOLDER = "./";

	/**
	 * Loads a static configuration file annotation with the {@link Property} annotation.
	 * @param configClass		the class annotate with the fields
	 * @param configFile		the path of the configuration file
	 */
	public static void load(Class<? extends ConfigFile> configClass, String configFile) {

		load(configClass, configFile, null);
	}

	/**
	 * Loads a static configuration file annotation with the {@link Property} annotation.
	 * @param configClass		the class annotate with the fields
	 * @param stream			the InputStream of the configuration file
	 */
	public static void load(Class<? extends ConfigFile> configClass, InputStream stream) {

		load(configClass, stream, null);
	}

	/**
	 * Loads this configuration file instance annotation with the {@link Property} annotation.
	 *
	 * @param stream			the InputStream of the configuration file
	 */
	public void load(InputStream stream) {

		load(getClass(), stream, this);
	}

	/**
	 * Loads this configuration file instance annotation with the {@link Property} annotation.
	 *
	 * @param configFile	the path of the configuration file
	 */
	public void load(String configFile) {

		load(getClass(), configFile, this);
	}

	/**
	 * Store into a stream the configuration annotated with the {@link Property} annotation.
	 *
	 * @param configClass the config class
	 * @param stream the stream
	 * @param instance the instance
	 */
	public static void store(Class<? extends ConfigFile> configClass, OutputStream stream, ConfigFile instance) {

		Properties p = new Properties();

		try {
			for (Field f : configClass.getDeclaredFields()) {
				if (f.isAnnotationPresent(Property.class)) {
					Property prop = f.getAnnotation(Property.class);

					// A null instance only works for static fields; on an instance field the
					// exception lands in the empty catch and the whole store is abandoned.
					f.setAccessible(true);
					Object val = f.get(instance);

					if (val == null)
						continue;

					// Arrays are written comma-joined, e.g. {1,2,3} becomes "1,2,3", because their
					// toString gives no values.
					if (val instanceof byte[]) {
						String s = "";

						byte[] bytes =  (byte[])val;

						for (byte item : bytes)
							s += (s.isEmpty() ? "" : ",") + String.valueOf(item);

						p.setProperty(prop.key(), s);
					}
					else if (val instanceof int[]) {
						String s = "";

						int[] ints =  (int[])val;

						for (int item : ints)
							s += (s.isEmpty() ? "" : ",") + String.valueOf(item);

						p.setProperty(prop.key(), s);
					}
					else if (val.getClass().isArray()) {
						String s = "";

						for (int i = 0; i < Array.getLength(val); i++)
							s += (s.isEmpty() ? "" : ",") + String.valueOf(Array.get(val, i));

						p.setProperty(prop.key(), s);
					}
					else
						p.setProperty(prop.key(), val.toString());
				}
			}

			// Written as UTF-8 to match how load reads the file back.
			p.store(new OutputStreamWriter(stream, Charset.forName("UTF-8")), "");

		} catch(Exception e) { }
	}

	private static void load(Class<? extends ConfigFile> configClass, String configFile, ConfigFile instance) {

		try {
			// A missing file throws FileNotFoundException, which is an IOException, so the load
			// silently does nothing.
			File f = new File(CONFIG_FOLDER + "/" + configFile);

			try (FileInputStream stream = new FileInputStream(f)) {
				load(configClass, stream, instance);
			}
		} catch (IOException e) { }
	}
	@SuppressWarnings("unchecked")
	private static void load(Class<? extends ConfigFile> configClass, InputStream stream, ConfigFile instance) {

		// A null stream leaves every field at its current value.
		if (stream == null)
			return;

		Properties p = new Properties();

		try {
			p.load(new InputStreamReader(stream, Charset.forName("UTF-8")));

			for (Field f : configClass.getDeclaredFields()) {
				if (f.isAnnotationPresent(Property.class)) {
					Property prop = f.getAnnotation(Property.class);

					String value = p.getProperty(prop.key());

					//If the property is not set, use the property default value even if empty
					if (value == null)
						value = prop.defaultValue();


					// Throws for unsupported types, and the outer catch only takes IOException, so
					// one such field stops the whole load.
					PropertyTransformer<?> transformer = TransformFactory.getTransformer(f);

					if (transformer != null) {

						// Remembers whether access was granted here, so the finally block restores
						// the field's original state.
						boolean access = !f.isAccessible();

						f.setAccessible(true);

						try {
							// A named set method receives the value even when it is empty;
							// otherwise an empty value leaves the field untouched.
							if (!prop.set().isEmpty()) {
								Method m = configClass.getDeclaredMethod(prop.set(), String.class);

								m.invoke(instance, value);

							}
							else if (!value.isEmpty())
								f.set(instance, transformer.transform(value, f, instance));

						} catch(Exception e) { }
						finally {
							if (access)
								f.setAccessible(false);
						}
					}
				}
			}

			//call the function load of the config class if necessary
			try {
				// An optional static load(Properties) hook on the config class runs after the
				// fields are set and receives every key read.
				Method m = configClass.getDeclaredMethod("load", Properties.class);
				m.invoke(null, p);
			} catch(NoSuchMethodException e) {}
			catch(Exception e) {}

		} catch (IOException e) { }
	}
}
