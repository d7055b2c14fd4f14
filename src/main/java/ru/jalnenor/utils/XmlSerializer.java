/*
 * Converts between XML text and nested ValueMap, ValueArray and ValueTable structures. load drives
 * an XmlPullParser through Key and Value elements: a Key's text becomes the pending key, and a
 * Value's xsi:type picks how its text is converted. Map, Array and ValueTable values start a
 * recursive load on a new container that consumes events up to its own closing tag. Each finished
 * value goes into the open row, into a map under the pending key, or onto a list. store walks the
 * other way, and storeValue writes the type names that load reads.
 */
package ru.jalnenor.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlSerializer {

	/**
	 * Runtime retention keeps these annotations readable through reflection; XmlMapField carries a
	 * name for each annotated field.
	 */
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	@Documented
	public @interface XmlMapField {
		String name();
	}

	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	@Documented
	public @interface XmlMap {
	}

	private XmlSerializer() {

	}

	/**
	 * Feeds the string to the parser as UTF-8 bytes with the matching declared encoding; any
	 * failure, including a parse error, yields false, and the stream is closed either way.
	 */
	public static boolean load(Object services, String xml) {

		try {
			{
				ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8")));
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = factory.newPullParser();
					parser.setInput(is, "UTF-8");
					return load(services, parser);
				} finally {
					is.close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// marks an explicit xs:nil value so it can be stored as null
	private static final Object NULL_OBJECT = new Object();

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static boolean load(Object services, XmlPullParser parser) {
		if (services == null || parser == null)
			return false;
		try {

			String key = null;
			Object o = null;
			ValueRow row = null;
			String type = null;

			// Called at the start of a document, the loop runs to its end; called on a start tag,
			// as in the recursive calls, it stops at the end tag with the same name and depth,
			// leaving the parser there so the caller's next() moves past it.
			int state = parser.getEventType();
			String finalTag = parser.getName();
			int finalState = state == XmlPullParser.START_DOCUMENT ? XmlPullParser.END_DOCUMENT : XmlPullParser.END_TAG;
			int foundObject = 0;
			int startdepth = parser.getDepth();
			state = parser.next();

			while (state != XmlPullParser.END_DOCUMENT) {

				if (state == finalState) {
					if (finalTag == null) {
						break;
					}
					if (finalTag.equals(parser.getName()) && parser.getDepth() == startdepth)
						break;
				}
				switch (state) {
				case XmlPullParser.START_TAG:
					// foundObject says what the next text is: 1 a key, 2 a value, 0 nothing; every
					// text event resets it.
					if ("Key".equals(parser.getName())) {
						foundObject = 1;
					} else if ("Value".equals(parser.getName())) {
						foundObject = 2;
						type = null;
						// The factory is not namespace-aware by default, so attribute names and
						// type values keep their prefixes and are matched literally.
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if ("type".equals(parser.getAttributeName(i))
									|| "xsi:type".equals(parser.getAttributeName(i))) {
								type = parser.getAttributeValue(i);
								break;
							}
						}
						// A Value without a type attribute is ignored; a failed nested load also
						// drops the pending key.
						if (type == null)
							foundObject = 0;
						else if ("Map".equals(type)) {
							o = new ValueMap();
							if (!load(o, parser))
								o = key = null;
						} else if ("Array".equals(type)) {
							o = new ValueArray();
							if (!load(o, parser))
								o = key = null;
						} else if ("ValueTable".equals(type)) {
							o = new ValueTable();
							if (!load(o, parser))
								o = key = null;
						}
					}

					else if ("row".equals(parser.getName())) {
						row = new ValueRow();
					}
					break;
				case XmlPullParser.END_TAG:
					// A finished row becomes the value and is then stored like any other finished
					// value.
					if ("row".equals(parser.getName())) {
						if (row != null) {
							o = row;
							row = null;
						}
					}
					// An empty string Value ends with no text event.
					else if (foundObject == 2 && "xs:string".equals(type) && "Value".equals(parser.getName())) {
						o = "";
						foundObject = 0;
					}
					break;
				case XmlPullParser.TEXT:
					if (foundObject == 1)
						key = parser.getText();
					else if (foundObject == 2) {
						try {
							// E.g. "0x1F" gives Long 31, "3.5" gives a Double and "42" gives a
							// Long, so whole numbers without a dot come back as Long.
							if ("xs:decimal".equals(type)) {
								String s = parser.getText();
								if (s.startsWith("0x"))
									o = Long.parseLong(s.replace("0x", ""), 16);
								else if (s.contains("."))
									o = Double.parseDouble(s);
								else
									o = Long.parseLong(s);
							} else if ("xs:nil".equals(type)) {
								o = NULL_OBJECT;
							} else if ("xs:boolean".equals(type))
								o = Boolean.parseBoolean(parser.getText());
							else if ("xs:string".equals(type))
								o = URLDecoder.decode(parser.getText(), "UTF-8");
							else if ("xs:base64Binary".equals(type))
								o = Base64.decode(parser.getText(), Base64.DEFAULT);
							else if ("d4p1:Picture".equals(type))
								o = ByteBuffer.wrap(Base64.decode(parser.getText(), Base64.DEFAULT));
							else if ("xs:dateTime".equals(type)) {
								// Only the parts present are set: the date needs three "-" fields,
								// with the month shifted to zero-based, and the time needs three
								// ":" fields; anything else, including milliseconds, keeps the
								// current time's value.
								Calendar cal = Calendar.getInstance();
								String s = parser.getText();
								if (s != null && s.length() > 0) {
									String v[] = s.split("T");
									String d[];
									if (v.length > 1) {
										d = v[0].split("-");
										if (d.length == 3) {
											cal.set(Calendar.YEAR, Integer.parseInt(d[0]));
											cal.set(Calendar.MONTH, Integer.parseInt(d[1]) - 1);
											cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d[2]));
										}
										String t[] = v[1].split(":");
										if (t.length == 3) {
											cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
											cal.set(Calendar.MINUTE, Integer.parseInt(t[1]));
											cal.set(Calendar.SECOND, Integer.parseInt(t[2]));
										}
									}
								}
								o = cal;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					foundObject = 0;
					break;
				default:
					break;
				}
				// Values inside a row go to the row first; a map needs a pending key, and without
				// one the value waits until a key arrives or another value replaces it.
				if (o != null) {

					if (row != null) {
						{
							row.add(o);
							o = null;
						}
					} else if (services instanceof ValueMap && key != null) {

						if (o == NULL_OBJECT)
							o = null;
						((ValueMap) services).put(key, o);
						key = null;
						o = null;
					} else if (services instanceof List) {
						if (o == NULL_OBJECT)
							o = null;
						((List) services).add(o);
						o = null;
					}
				}
				state = parser.next();
			}
		} catch (XmlPullParserException | IOException e) {
			// Only parser and I/O errors return false; a value that fails to convert is printed
			// and skipped while loading goes on.
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * ValueTable is tested before List so that tables keep their row structure. Integer 7 is
	 * written as "7" and loads back as Long 7.
	 */
	private static String storeValue(Object o) {
		StringBuilder builder = new StringBuilder();
		builder.append("<Value xsi:type=\"");
		if (o instanceof Number) {
			builder.append("xs:decimal\">");
			builder.append(o.toString());
		} else if (o instanceof Boolean) {
			builder.append("xs:boolean\">");
			builder.append(o.toString());
		} else if (o instanceof Calendar) {
			builder.append("xs:dateTime\">");
			Calendar cal = (Calendar) o;
			// Written without milliseconds or time zone, and the month gets its 1-based form
			// (index 0 becomes 01), matching what load splits apart.
			builder.append(String.format("%d-%02d-%02dT%02d:%02d:%02d", cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
		} else if (o instanceof ByteBuffer) {
			// bb.array() encodes the whole backing array, regardless of the buffer's position and
			// limit.
			ByteBuffer bb = (ByteBuffer) o;
			builder.append("d4p1:Picture\"  xmlns:d4p1=\"http://v8.1c.ru/8.1/data/ui\"  t=\"false\">");
			String s = Base64.encodeToString(bb.array(), Base64.DEFAULT);
			try {
				// Base64 text has no < or >, so it is written as it is; load reads pictures without
				// URL-decoding.
				if (s.contains(">") || s.contains("<"))
					s = URLEncoder.encode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			builder.append(s);
		} else if (o instanceof String) {
			builder.append("xs:string\">");
			String s = o.toString();
			try {
				// load URL-decodes every string, so text that decoding or XML would change is
				// encoded.
				if (s.contains(">") || s.contains("<") || s.contains("&") || s.contains("%") || s.contains("+"))
					s = URLEncoder.encode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			builder.append(s);
		} else if (o instanceof ValueMap) {
			builder.append("Map\">");
			builder.append(storeContent((ValueMap) o));
		} else if (o instanceof ValueTable) {
			builder.append("ValueTable\">");
			for (ValueRow row : (ValueTable) o) {
				builder.append("<row>");
				builder.append(storeArray(row));
				builder.append("</row>");
			}
		} else if (o instanceof List) {
			builder.append("Array\">");
			builder.append(storeArray((List<?>) o));
		} else
			builder.append("\">");
		builder.append("</Value>");
		return builder.toString();
	}

	private static String storeArray(List<?> list) {
		StringBuilder builder = new StringBuilder();

		for (Object o : list) {
			builder.append(storeValue(o));
		}

		return builder.toString();
	}

	/**
	 * Each entry becomes a pair element holding Key then Value; load ignores the pair tag itself
	 * and matches each Value with the Key text read just before it.
	 */
	private static String storeContent(ValueMap m) {
		StringBuilder builder = new StringBuilder();

		for (String key : m.keySet()) {
			builder.append("<pair>");
			builder.append("<Key xsi:type=\"xs:string\">" + key + "</Key>");
			builder.append(storeValue(m.get(key)));
			builder.append("</pair>");
		}
		return builder.toString();
	}

	/**
	 * The root element declares the xs and xsi prefixes used by every nested element, and load
	 * ignores the root tag, so the caller's container decides the loaded type; any other type
	 * yields an empty string.
	 */
	public static String store(Object m) {
		StringBuilder builder = new StringBuilder();
		if (m instanceof ValueMap) {
			builder.append(
					"<Map xmlns=\"http://v8.1c.ru/8.1/data/core\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
			builder.append(storeContent((ValueMap) m));
			builder.append("</Map>");
		}

		else if (m instanceof ValueTable) {
			builder.append(
					"<ValueTable xmlns=\"http://v8.1c.ru/8.1/data/core\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
			for (ValueRow row : (ValueTable) m) {
				builder.append("<row>");
				builder.append(storeArray(row));
				builder.append("</row>");
			}
			builder.append("</ValueTable>");
		} else if (m instanceof List) {
			builder.append(
					"<Array xmlns=\"http://v8.1c.ru/8.1/data/core\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
			builder.append(storeArray((List<?>) m));
			builder.append("</Array>");
		}

		return builder.toString();
	}
}
