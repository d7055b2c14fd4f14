package ru.jalnenor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlSerializerTest {
    /**
     * These are the default and xs/xsi namespace declarations the reader needs to resolve xsi:type
     * in hand-written input.
     */
    private static final String NS = "xmlns=\"http://v8.1c.ru/8.1/data/core\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

    @Test
    public void roundTripsEveryValueType() {
        Calendar date = Calendar.getInstance();
        // This is a leap day near midnight. Milliseconds keep their current value, so only the
        // fields set here are compared.
        date.set(2024, Calendar.FEBRUARY, 29, 23, 59, 58);
        ValueMap nested = new ValueMap();
        nested.put("inner", "да");
        ValueArray<Object> array = new ValueArray<>();
        array.add(1L);
        array.add("two");
        ValueTable table = new ValueTable();
        ValueRow row = new ValueRow();
        row.add(5L);
        row.add("cell");
        table.add(row);

        ValueMap m = new ValueMap();
        m.put("long", 12L);
        m.put("double", 2.5);
        m.put("bool", true);
        // XML special characters plus % and + check that escaping and decoding leave text
        // unchanged, for example + must not turn into a space.
        m.put("text", "a <b> & c%+");
        m.put("sum", "1+1 & 100%");
        // Empty text must come back as "" rather than null or missing.
        m.put("empty", "");
        m.put("date", date);
        m.put("picture", ByteBuffer.wrap(new byte[] {1, 2, 3}));
        m.put("map", nested);
        m.put("array", array);
        m.put("table", table);

        ValueMap back = new ValueMap();
        assertTrue(XmlSerializer.load(back, XmlSerializer.store(m)));
        assertEquals(12L, back.get("long"));
        assertEquals(2.5, back.getDouble("double"), 0);
        assertTrue(back.getBoolean("bool", false));
        assertEquals("a <b> & c%+", back.getString("text"));
        assertEquals("1+1 & 100%", back.getString("sum"));
        assertEquals("", back.get("empty"));
        Calendar d = back.getDate("date");
        assertEquals(2024, d.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, d.get(Calendar.MONTH));
        assertEquals(58, d.get(Calendar.SECOND));
        assertArrayEquals(new byte[] {1, 2, 3}, ((ByteBuffer) back.get("picture")).array());
        assertEquals("да", back.getValueMap("map").getString("inner"));
        // A missing key yields an empty, usable map instead of null.
        back.getValueMap("none").put("x", 1L);
        assertTrue(back.getValueMap("other").isEmpty());
        assertEquals("two", back.getArray("array", null).get(1));
        ValueTable t = (ValueTable) back.get("table");
        assertEquals("cell", t.get(0).getString(1));
        assertEquals(5, t.get(0).getDecimal(0));
    }

    @Test
    public void readsOneCFormsOfValues() {
        ValueArray<Object> a = new ValueArray<>();
        // Decimal accepts a 0x prefix (0x1F is 31), dateTime has no zone, string is
        // percent-decoded, and nil gives null whatever its text. A Value without xsi:type is
        // dropped, hence five items.
        assertTrue(XmlSerializer.load(a, "<Array " + NS + ">"
                + "<Value xsi:type=\"xs:decimal\">0x1F</Value>"
                + "<Value xsi:type=\"xs:dateTime\">2000-03-05T14:07:09</Value>"
                + "<Value xsi:type=\"xs:base64Binary\">AQI=</Value>"
                + "<Value xsi:type=\"xs:string\">%3Ctag%3E</Value>"
                + "<Value xsi:type=\"xs:nil\">x</Value>"
                + "<Value>skipped</Value></Array>"));
        assertEquals(5, a.size());
        assertEquals(31L, a.get(0));
        // Calendar months are zero-based, so 2 is March.
        assertEquals(2, ((Calendar) a.get(1)).get(Calendar.MONTH));
        assertEquals(14, ((Calendar) a.get(1)).get(Calendar.HOUR_OF_DAY));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) a.get(2));
        assertEquals("<tag>", a.get(3));
        assertEquals(null, a.get(4));
    }

    @Test
    public void valuesOfOtherTypesKeepTheDocumentReadable() {
        ValueMap m = new ValueMap();
        // The cast picks the Object overload. The null must be written so the later key still
        // parses, and it is absent after loading.
        m.put("none", (Object) null);
        m.put("after", 1L);
        ValueMap back = new ValueMap();
        assertTrue(XmlSerializer.load(back, XmlSerializer.store(m)));
        assertEquals(1L, back.get("after"));
        assertFalse(back.containsKey("none"));
        // Anything other than a container stores as an empty string.
        assertEquals("", XmlSerializer.store("not a container"));
    }
}
