/*
 * List of ValueRow rows whose string form is the XmlSerializer output of the whole table.
 */
package ru.jalnenor.utils;

import java.util.ArrayList;

public class ValueTable extends ArrayList<ValueRow> {
	private static final long serialVersionUID = 1l;
	
	@Override
	public String toString() {
		return XmlSerializer.store(this);
	}
}
