package melvavik.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import melvavik.crypt.CRC;
import melvavik.data.ByteBufferFactory;
import melvavik.data.Pair;
import melvavik.data.Searchable;
import melvavik.data.SearchableList;
import melvavik.data.StatsSet;
import melvavik.logger.LogHandler;
import melvavik.utils.collections.SortedList;

public class UtilitiesTest {
    enum Color { RED, GREEN }

    @Test
    public void statsSetConvertsValues() {
        StatsSet set = new StatsSet().set("i", "42").set("d", 1.5).set("b", "true").set("c", "GREEN");
        assertEquals(42, set.getInteger("i"));
        assertEquals(42L, set.getLong("i"));
        assertEquals(1, set.getInteger("d"));
        assertEquals(1.5, set.getDouble("d"), 0);
        assertTrue(set.getBool("b"));
        assertEquals(Color.GREEN, set.getEnum("c", Color.class));
        assertEquals(7, set.getInteger("none", 7));
        try {
            set.getInteger("c");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        set.set("names", new String[] {"a", "б"});
        assertArrayEquals(new String[] {"a", "б"}, set.getArray("names", null));

        StatsSet copy = new StatsSet(set);
        copy.merge(new StatsSet().set("i", 1));
        copy.unset("b");
        assertEquals(1, copy.getInteger("i"));
        assertEquals(42, set.getInteger("i"));
        assertTrue(set.hasValueFor("b") && !copy.hasValueFor("b"));

        StatsSet parsed = new StatsSet();
        parsed.unserialize("x=5\ny=text\n");
        assertEquals(5, parsed.getInteger("x"));
        assertEquals("text", parsed.getString("y"));
        StatsSet again = new StatsSet();
        again.unserialize(new StatsSet().set("k", "a b=ё").serialize());
        assertEquals("a b=ё", again.getString("k"));
    }

    public static class Entry {
        private final String name;
        private final int level;

        Entry(String name, int level) {
            this.name = name;
            this.level = level;
        }

        public String getName() {
            return name;
        }

        public int getLevel() {
            return level;
        }
    }

    @Test
    public void searchableFindsByGetters() {
        SearchableList<Entry> list = new SearchableList<>();
        list.add(new Entry("Alpha", 1));
        list.add(new Entry("beta", 12));
        list.add(new Entry("Gamma", 3));

        Searchable<Entry> found = list.search("name=^B");
        assertEquals(1, found.size());
        assertEquals("beta", found.iterator().next().getName());
        assertEquals(0, list.search("name=^B", true).size());
        // any criterion matches
        assertEquals(2, list.search("name=alpha;level=2").size());
        // criteria naming nothing are dropped
        assertEquals(0, list.search("colour=red").size());
    }

    @Test
    public void logHandlerDispatchesToItsAppenders() {
        final List<String> seen = new ArrayList<>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                seen.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        appender.setName("list");
        LogHandler handler = new LogHandler();
        handler.addAppender(appender);
        Logger logger = Logger.getLogger("utilities.test");
        logger.addAppender(handler);
        logger.setLevel(Level.DEBUG);
        logger.info("first");
        assertSame(appender, handler.getAppender("list"));
        assertTrue(handler.isAttached(appender));
        handler.removeAppender("list");
        logger.info("second");
        assertEquals(Arrays.asList("first"), seen);
    }

    @Test
    public void bitStreamReadsAndWritesLeftToRight() {
        BitStream in = new BitStream(new byte[] {(byte) 0xA5, 0x0F}, 0, 2);
        assertEquals(0xA, in.read(4));
        assertEquals(0x50, in.read(8));
        assertEquals(0xF, in.read(4));

        BitStream out = new BitStream();
        out.write(5, 3);
        out.write(1, 5);
        out.write(0x3, 2);
        assertArrayEquals(new byte[] {(byte) 0xA1, (byte) 0xC0}, out.array());
        assertEquals(10, out.position());
        assertEquals(0x287, out.toInt());

        assertEquals(0x1234, new BitStream((short) 0x1234).read(16));
        assertEquals(0x12345678, new BitStream(0x12345678).toInt());
        assertEquals(0x123456789ABCL, new BitStream(0x123456789ABCL).toLong());
    }

    @Test
    public void smallUtilities() throws Exception {
        // CRC-16/MODBUS of "123456789"
        assertEquals(0x4B37, CRC.CRC16("123456789".getBytes("ASCII"), 0, 9, 0xA001));
        assertEquals(8, SizeOf.of(1L));
        assertEquals(1, SizeOf.of(true));
        assertTrue(SizeOf.of("text") > 4);
        assertEquals(-1, SizeOf.of(new Object()));

        assertEquals("b/c.txt", FileUtils.getRelativePath("/a/", new File("/a/b/c.txt")));
        assertEquals(255, StringUtils.parseHex("ff"));

        List<Integer> merged = new ArrayList<>(CollectionUtils.merge(Arrays.asList(1, 2), Arrays.asList(3)));
        assertEquals(Arrays.asList(1, 2, 3), merged);
        assertTrue(merged.contains(CollectionUtils.getRandomElement(merged)));

        SortedList<Integer> sorted = new SortedList<>(Comparator.<Integer>naturalOrder(), Arrays.asList(5, 1, 3));
        sorted.add(2);
        assertEquals(Arrays.asList(1, 2, 3, 5), sorted);

        ByteBufferFactory pool = ByteBufferFactory.getInstance();
        ByteBuffer big = pool.allocate(4096);
        big.put((byte) 1);
        pool.release(big);
        ByteBuffer reused = pool.allocate(100);
        assertSame(big, reused);
        assertEquals(0, reused.position());

        Pair<String, Integer> pair = new Pair<>("k", 1);
        assertEquals(Integer.valueOf(2), pair.setValue(2));
        assertEquals("k", pair.toString());
        assertEquals("1,null", new Pair<Integer, String>(1, null).toString());
    }
}
