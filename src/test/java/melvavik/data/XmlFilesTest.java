package melvavik.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import melvavik.annotations.XmlField;
import melvavik.data.xml.base.XMLCollector;
import melvavik.data.xml.base.XMLFile;
import melvavik.data.xml.base.XMLMap;
import melvavik.data.xml.base.XMLObject;
import melvavik.data.xml.base.XMLSimpleObject;

public class XmlFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static class Names implements XMLCollector {
        final List<String> names = new ArrayList<>();

        @Override
        public void load(Node node) {
            names.add(node.getAttributes().getNamedItem("n").getNodeValue());
        }
    }

    public static class Item extends XMLObject {
        @XmlField(propertyName = "id")
        int id;
        @XmlField(nodeName = "size", propertyName = "w")
        int width;
        @XmlField(nodeName = "size", propertyName = "h")
        int height;
        @XmlField(nodeName = "tags", propertyName = "list")
        int[] tags;
        @XmlField
        String text;
        @XmlField(nodeName = "alias")
        Names aliases = new Names();

        public Item() {
            setNodeName("item");
        }
    }

    public static class Note extends XMLObject {
        @XmlField(nodeName = "note")
        String note;
        @XmlField(propertyName = "codes")
        int[] codes;

        public Note() {
            setNodeName("n");
        }
    }

    public static class Items extends XMLMap<Integer, Item> {
        public Items() {
            super("item", Item.class);
        }

        @Override
        protected Integer getKey(Item obj) {
            return obj.id;
        }
    }

    public static class Catalog extends XMLFile {
        final Items items = new Items();
        final List<XMLSimpleObject> values = new ArrayList<>();

        @Override
        public void addObject(XMLObject obj) {
            if (obj instanceof XMLSimpleObject)
                values.add((XMLSimpleObject) obj);
        }

        @Override
        protected XMLObject createNew(String nodeName, NamedNodeMap attr) {
            if (nodeName.equals("items"))
                return items;
            return nodeName.equals("value") ? new XMLSimpleObject() : null;
        }
    }

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void parsesFileWithIncludesMapsAndCollectors() throws Exception {
        write("sub/more.xml", "<list><value name=\"b\" value=\"2\"/></list>");
        File main = write("main.xml", "<list><value name=\"a\">0x10</value><xml:include file=\"sub/more.xml\"/>"
                + "<items><item id=\"1\"><size w=\"3\" h=\"4\"/><tags list=\"5,6\"/><alias n=\"x\"/><alias n=\"y\"/></item>"
                + "<item id=\"2\">второй</item><other/></items></list>");
        Catalog c = new Catalog();
        c.parseFile(main);

        assertEquals(2, c.values.size());
        assertEquals("a", c.values.get(0).getName());
        assertEquals(16, c.values.get(0).getIntValue());
        assertEquals("b", c.values.get(1).getName());
        assertEquals(2, c.values.get(1).getIntValue());
        assertEquals(2, c.items.size());
        Item first = c.items.get(1);
        assertEquals(3, first.width);
        assertEquals(4, first.height);
        assertEquals(6, first.tags[1]);
        assertEquals(2, first.aliases.names.size());
        assertEquals("второй", c.items.get(2).text);
        assertTrue(c.isLoaded());
    }

    @Test
    public void storesWhatLoadReadsBack() throws Exception {
        Item item = new Item();
        item.id = 9;
        item.width = 1;
        item.height = 2;
        item.tags = new int[] {7, 8};
        item.text = "a<b";
        item.aliases = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        item.store(out);

        Catalog c = new Catalog();
        c.parseFile(write("stored.xml", "<list><items>" + out.toString("UTF-8").replaceFirst("<\\?xml[^>]*>", "")
                + "</items></list>"));
        Item back = c.items.get(9);
        assertEquals(2, back.height);
        assertEquals(8, back.tags[1]);
        assertEquals("a<b", back.text);

        Note note = new Note();
        note.note = "заметка";
        note.codes = new int[] {3, 4};
        out.reset();
        note.store(out);
        Note noteBack = new Note();
        noteBack.load(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement());
        assertEquals("заметка", noteBack.note);
        assertArrayEquals(new int[] {3, 4}, noteBack.codes);
    }

    @Test
    public void missingFileLeavesListEmpty() {
        Catalog c = new Catalog();
        c.parseFile(new File(tmp.getRoot(), "none.xml"));
        assertTrue(c.values.isEmpty());
        assertNull(c.items.get(1));
    }
}
