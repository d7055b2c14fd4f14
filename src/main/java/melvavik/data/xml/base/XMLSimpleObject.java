/*
 * Holds a string value and an optional name taken from an XML node. XMLObject.load calls readNode
 * for the node and then for each child, so each call overwrites the value, and the last child's
 * text wins. The numeric getters parse that value and return zero when it does not parse.
 */
package melvavik.data.xml.base;

import melvavik.annotations.XmlField;

import org.w3c.dom.Node;

/**
 * Простейший объект, представляющий собой пару name/value.
 */
public class XMLSimpleObject extends XMLObject {
	/**
	 * Значение: текст ноды или атрибут <i>value</i>.
	 */
	protected @XmlField String _value;

	/**
	 * Хранилище содержимого property <i>name</i>.
	 */
	private @XmlField(propertyName = "name") String _name;

	public XMLSimpleObject() {
	}

	public XMLSimpleObject(String name, String value) {
		_value = value;
		_name = name;
	}
	
	public XMLSimpleObject(String value) {
		_value = value;
	}

	public String getName() {
		return _name;
	}

	/**
	 * A null value becomes "", so every numeric getter then falls back to zero.
	 */
	protected String getValue() {
		return _value == null ? "" : _value;
	}

	/**
	 * Действия при обработке ноды.
	 * @param node обрабатываемая нода
	 */
	@Override
	protected void readNode(Node node) {
		_value = node.getTextContent();
		// Child text nodes have no attribute map, so this check skips them.
		if (node.getAttributes() != null) {
			if (node.getAttributes().getNamedItem("name") != null) {
				_name = node.getAttributes().getNamedItem("name").getNodeValue();
			}
			if (node.getAttributes().getNamedItem("value") != null) {
				_value = node.getAttributes().getNamedItem("value").getNodeValue();
			}
		}
	}

	public String getStrValue() {
		return getValue();
	}

	public int getIntValue() {
		try {
			String val = getValue();
			// The hex text is parsed as a long and cut to int, so "0xFFFFFFFF" gives -1.
			if (val.startsWith("0x"))
				return (int) (Long.parseLong(val.replace("0x", ""), 16) & 0xFFFFFFFF);
			return Integer.parseInt(val);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Unlike getIntValue, a bad number here returns zero without printing anything.
	 */
	public long getLongValue() {
		long l = 0L;
		try {
			l = Long.parseLong(getValue());
		} catch (NumberFormatException e) {
		}
		return l;
	}

	public double getDoubleValue() {
		double d = 0.0;
		try {
			d = Double.parseDouble(getValue());
		} catch (NumberFormatException e) {
		}
		return d;
	}

	public float getFloatValue() {
		float f = 0.0F;
		try {
			f = Float.parseFloat(getValue());
		} catch (NumberFormatException e) {
		}
		return f;
	}
}
