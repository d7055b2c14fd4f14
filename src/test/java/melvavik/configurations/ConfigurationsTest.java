package melvavik.configurations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import gnu.trove.map.TIntObjectMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import melvavik.annotations.Property;
import melvavik.geometry.Rect;

public class ConfigurationsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    enum Mode { SLOW, FAST }

    public static class Settings extends ConfigFile {
        @Property(key = "name")
        public String name;
        @Property(key = "port", defaultValue = "8090")
        public int port;
        @Property(key = "ratio")
        public double ratio;
        @Property(key = "mode")
        public Mode mode = Mode.SLOW;
        @Property(key = "ids")
        public int[] ids;
        @Property(key = "bytes")
        public byte[] bytes;
        @Property(key = "label", set = "setLabel")
        public String label;
        @Property(key = "scale")
        private float[] scale;
        @Property(key = "tags")
        private String[] tags;

        public void setLabel(String value) {
            label = "[" + value + "]";
        }
    }

    public static class Limits {
        public static int MAX = 1;
        public static String TITLE = "none";
        public static InetSocketAddress ADDRESS;
    }

    private static Object transform(Class<?> owner, String field, String value) throws Exception {
        Field f = owner.getDeclaredField(field);
        return TransformFactory.getTransformer(f).transform(value, f, null);
    }

    @Test
    public void configFileLoadsAndStoresProperties() {
        Settings s = new Settings();
        s.load(new ByteArrayInputStream(
                "name=Утилиты\nratio=0.5\nmode=fast\nids=1, 2,x,3\nbytes=0x10,5\nlabel=a\nscale=0.5, 2\ntags=x,y\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("Утилиты", s.name);
        assertEquals(8090, s.port);
        assertEquals(0.5, s.ratio, 0);
        assertEquals(Mode.FAST, s.mode);
        assertArrayEquals(new int[] {1, 2, 3}, s.ids);
        assertArrayEquals(new byte[] {16, 5}, s.bytes);
        assertEquals("[a]", s.label);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ConfigFile.store(Settings.class, out, s);
        Settings back = new Settings();
        back.load(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Утилиты", back.name);
        assertEquals(Mode.FAST, back.mode);
        assertArrayEquals(new int[] {1, 2, 3}, back.ids);
        assertArrayEquals(new byte[] {16, 5}, back.bytes);
        assertArrayEquals(new float[] {0.5f, 2}, back.scale, 0);
        assertArrayEquals(new String[] {"x", "y"}, back.tags);
    }

    @Test
    public void xmlConfigSetsStaticFields() throws Exception {
        File file = tmp.newFile("limits.xml");
        Files.write(file.toPath(), ("<list><set name=\"MAX\" val=\"0x20\"/><set name=\"TITLE\" val=\"Тест\"/>"
                + "<set name=\"ADDRESS\" val=\"localhost:8090\"/><set name=\"UNKNOWN\" val=\"1\"/></list>")
                .getBytes(StandardCharsets.UTF_8));
        XMLConfig.load(Limits.class, file);
        assertEquals(32, Limits.MAX);
        assertEquals("Тест", Limits.TITLE);
        assertEquals(8090, Limits.ADDRESS.getPort());
        assertEquals("localhost", Limits.ADDRESS.getHostName());
    }

    public static class Fields {
        Rect rect;
        Mode mode;
        TIntObjectMap<String> map;
        char letter;
        Class<?> type;
        File file;
        long big;
        boolean on;
    }

    @Test
    public void transformersReadTheirFormats() throws Exception {
        Rect r = (Rect) transform(Fields.class, "rect", "5,,10");
        assertEquals(5, r.getX());
        assertEquals(0, r.getY());
        assertEquals(10, r.getWidth());
        assertEquals(0, r.getHeight());
        assertEquals(Mode.FAST, transform(Fields.class, "mode", "1"));
        assertEquals(Mode.SLOW, transform(Fields.class, "mode", "slow"));
        assertEquals("b", ((TIntObjectMap<?>) transform(Fields.class, "map", "{1=a,2=b}")).get(2));
        assertEquals(0, ((TIntObjectMap<?>) transform(Fields.class, "map", "{}")).size());
        assertEquals('z', transform(Fields.class, "letter", "z"));
        assertEquals(String.class, transform(Fields.class, "type", "java.lang.String"));
        assertEquals(new File("/tmp/x"), transform(Fields.class, "file", "/tmp/x"));
        assertEquals(255L, transform(Fields.class, "big", "0xFF"));
        assertEquals(true, transform(Fields.class, "on", "TRUE"));
    }

    @Test
    public void badValuesThrowTransformationException() throws Exception {
        for (String[] c : new String[][] {{"letter", "zz"}, {"big", "12a"}, {"type", "no.Such"}}) {
            try {
                transform(Fields.class, c[0], c[1]);
                fail(c[0]);
            } catch (TransformationException expected) {
            }
        }
    }
}
