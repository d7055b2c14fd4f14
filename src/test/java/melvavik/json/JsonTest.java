package melvavik.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import melvavik.annotations.JSONCollection;
import melvavik.annotations.JSONField;

public class JsonTest {
    public enum Kind { PLAIN, SPECIAL }

    public static class Item {
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "name")
        public String name;

        public Item() {
        }

        Item(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Point implements Serializable {
        private static final long serialVersionUID = 1L;
        int x;
    }

    public static class Holder {
        @JSONField(name = "count")
        private int _count;
        @JSONField(name = "flag")
        private boolean _flag;
        @JSONField(name = "kind")
        private Kind _kind = Kind.PLAIN;
        @JSONField(name = "codes")
        private int[] _codes;
        @JSONField(name = "items")
        @JSONCollection(elementClass = Item.class)
        private List<Item> _items = new ArrayList<>();
        @JSONField(name = "byId")
        @JSONCollection(elementClass = Item.class, mapKeyField = "id")
        private Map<Integer, Item> _byId = new LinkedHashMap<>();
        @JSONField(name = "when")
        private Date _when;
        @JSONField(name = "point")
        private Point _point;
        @JSONField(name = "")
        private int _plain;
        @JSONField(name = "upper", set = "setUpper")
        private String _upper;

        @SuppressWarnings("unused")
        private String setUpper(String value) {
            return value.toUpperCase();
        }
    }

    @Test
    public void storesAndLoadsAnnotatedFields() {
        Holder h = new Holder();
        h._count = 7;
        h._flag = true;
        h._kind = Kind.SPECIAL;
        h._codes = new int[] {1, 2, 3};
        h._items.add(new Item(1, "one"));
        h._byId.put(2, new Item(2, "two"));
        h._upper = "abc";
        h._plain = 4;
        h._when = new Date(5000);
        h._point = new Point();
        h._point.x = 9;

        String text = JObject.store(h).toString();
        Holder back = new Holder();
        assertTrue(JObject.load(back, text));

        assertEquals(7, back._count);
        assertTrue(back._flag);
        assertEquals(Kind.SPECIAL, back._kind);
        assertArrayEquals(new int[] {1, 2, 3}, back._codes);
        assertEquals(1, back._items.size());
        assertEquals("one", back._items.get(0).name);
        assertEquals("two", back._byId.get(2).name);
        assertEquals("ABC", back._upper);
        assertEquals(4, back._plain);
        assertEquals(new Date(5000), back._when);
        assertEquals(9, back._point.x);
    }

    @Test
    public void missingKeysKeepDefaults() {
        Holder h = new Holder();
        assertTrue(JObject.load(h, "{\"count\":3}"));
        assertEquals(3, h._count);
        assertEquals(Kind.PLAIN, h._kind);
    }

    @Test
    public void nestedValuesReadBackAsLibraryClasses() {
        JSONObject o = new JSONObject("{\"a\":{\"b\":[1,{\"c\":true}]},\"n\":\"5\"}");
        JSONArray array = o.getJSONObject("a").getJSONArray("b");
        assertEquals(2, array.length());
        assertTrue(array.getJSONObject(1).getBoolean("c"));
        assertEquals(5, o.getInt("n"));
        assertFalse(o.has("x"));

        JSONObject built = new JSONObject().put("list", new JSONArray().put(1).put(new JSONObject().put("k", "v")));
        assertEquals("{\"list\":[1,{\"k\":\"v\"}]}", built.toString());
    }

    @Test
    public void errorsAreUnchecked() {
        try {
            new JSONObject("{not json");
            fail();
        } catch (JSONException expected) {
        }
        try {
            new JSONObject("{\"a\":1}").getJSONArray("a");
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void stringerBuildsText() {
        JSONStringer s = new JSONStringer();
        s.object().key("JSON").value("Hello, World!").key("list").array().value(1).value(null).value(true)
                .object().endObject().endArray().endObject();
        assertEquals("{\"JSON\":\"Hello, World!\",\"list\":[1,null,true,{}]}", s.toString());
    }

    @Test
    public void stringerRefusesOutOfSequence() {
        JSONStringer open = new JSONStringer();
        open.array().value("x");
        assertNull(open.toString());
        try {
            new JSONStringer().object().value("no key");
            fail();
        } catch (JSONException expected) {
        }
        try {
            new JSONStringer().array().key("k");
            fail();
        } catch (JSONException expected) {
        }
        try {
            new JSONStringer().object().endArray();
            fail();
        } catch (JSONException expected) {
        }
    }
}
