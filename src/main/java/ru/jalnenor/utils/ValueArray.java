/*
 * List of values whose string form is the XmlSerializer output of the whole list.
 */
package ru.jalnenor.utils;

import java.util.ArrayList;

public class ValueArray<V> extends ArrayList<V> {
	private static final long serialVersionUID = 1l;
	
	@Override
	public String toString() {
		return XmlSerializer.store(this);
	}
}
