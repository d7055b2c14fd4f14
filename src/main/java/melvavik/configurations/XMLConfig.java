package melvavik.configurations;

import melvavik.annotations.XmlField;
import melvavik.data.xml.base.XMLFile;
import melvavik.data.xml.base.XMLObject;

import java.io.File;
import java.lang.reflect.Field;

import org.w3c.dom.NamedNodeMap;

/**
 * Loads static fields of a class from Xml configuration files,
 * each {@code set} node giving a field name and its value.
 */
public class XMLConfig {

	/**
	 * Loads a configuration file into the static fields of a class.
	 *
	 * @param clazz	the class whose fields are set
	 * @param file the config file
	 */
	public static void load(Class<?> clazz, File file) {

		Loader loader = new Loader();

		loader.load(file, clazz);
	}

	/**
	 * Loads a configuration file into the static fields of a class.
	 *
	 * @param clazz the class whose fields are set
	 * @param configFile the config file
	 */
	public static void load(Class<?> clazz, String configFile) {

		load(clazz, new File(configFile));
	}

	/**
	 * Sets the property.
	 *
	 * @param clazz the clazz
	 * @param name the name
	 * @param value the value
	 */
	@SuppressWarnings("unchecked")
	private static void setProperty(Class<?> clazz, String name, String value) {

		try
		{
			// Only fields declared on this exact class are found, not inherited ones.
			Field f = clazz.getDeclaredField(name);
			PropertyTransformer<?> transformer = TransformFactory.getTransformer(f);

			// The null target means only static fields can be set; errors leave the field
			// unchanged.
			if (transformer != null)
				f.set(null, transformer.transform(value, f, null));
		}
		catch (Exception e) {}
	}

	/**
	 * Parser of the configuration file.
	 */
	private static class Loader extends XMLFile {

		/** The class to load. */
		private Class<?> _parsedClass;

		@Override
		protected XMLObject createNew(String nodeName, NamedNodeMap attributes) {

			// The config root is handled by the loader itself, set nodes get their own object, and
			// any other node gives null.
			XMLObject object = this;

			if (nodeName.equals("set"))
				object = new NodeSet();
			else if(!nodeName.equals("config"))
				object = null;

			return object;
		}

		/**
		 * Adds the object.
		 *
		 * @param obj the object
		 */
		@Override
		public void addObject(XMLObject obj) {

			if (obj instanceof NodeSet) {
				NodeSet node = (NodeSet)obj;

				// Each set node is applied right when it is added, so a later one with the same
				// name overrides earlier ones.
				setProperty(_parsedClass, node._name, node._value);
			}
		}

		/**
		 * Load.
		 *
		 * @param f the file
		 * @param parsedClass the parsed class
		 */
		public void load(File f, Class<?> parsedClass) {

			_parsedClass = parsedClass;

			// Without an existing regular file, no field is changed.
			if (!f.exists() || !f.isFile())
				return;

			parseFile(f);
		}

		/**
		 * A set node holding a field name and its value.
		 */
		private class NodeSet extends XMLObject {

			@XmlField(propertyName = "name")
			private String _name;

			@XmlField(propertyName = "val")
			private String _value;
		}
	}
}
