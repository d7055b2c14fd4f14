package melvavik.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import melvavik.annotations.DBField;
import melvavik.annotations.DBIdField;
import melvavik.annotations.DBLinkedObject;
import melvavik.annotations.DBTable;
import melvavik.configurations.ConfigFile;
import melvavik.data.StatsSet;

/**
 * The object store on an embedded H2 database.
 */
public class DatabaseTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static DatabaseFactory factory;

    @DBTable(name = "PERSON")
    public static class Person extends DBObject {
        @DBIdField
        @DBField(name = "ID")
        public int id;
        @DBField(name = "NAME")
        public String name;
        @DBField(name = "AGE")
        public int age;
        @DBLinkedObject(keyFields = "ID", joinFields = "OWNER", query = "PET")
        public DBCollection<Pet> pets = new DBCollection<>(Pet.class);
    }

    @DBTable(name = "PET")
    public static class Pet extends DBObject {
        @DBIdField
        @DBField(name = "ID")
        public int id;
        @DBField(name = "OWNER")
        public int owner;
        @DBField(name = "NAME")
        public String name;

        @Override
        public int hashCode() {
            return id;
        }
    }

    @DBTable(name = "NOTE", lazyWrite = true)
    public static class Note extends DBObject {
        @DBIdField
        @DBField(name = "ID")
        public int id;
        @DBField(name = "TEXT")
        public String text;
    }

    @DBTable(name = "OWNER", safe = true)
    public static class Owner extends DBObject {
        @DBIdField
        @DBField(name = "ID")
        public int id;
        @DBLinkedObject(keyFields = "ID", joinFields = "ID", query = "TAG")
        public Tag tag = new Tag();
    }

    /** Without an id field, a stored tag cannot be removed. */
    @DBTable(name = "TAG")
    public static class Tag extends DBObject {
        @DBField(name = "ID")
        public int id;
    }

    public static class Pets extends DBObjectFactory<Pet> {
        final List<Pet> loaded = new ArrayList<>();

        public Pets() {
            super("pets", Pet.class);
        }

        @Override
        protected String getQueryParameter(int index) {
            return "1";
        }

        @Override
        protected void onLoad(Pet object) {
            loaded.add(object);
        }
    }

    @BeforeClass
    public static void open() throws Exception {
        factory = new DatabaseFactory();
        factory.createConnection("org.h2.Driver", "jdbc:h2:mem:store;DB_CLOSE_DELAY=-1", "sa", "");
        factory.execute("CREATE TABLE PERSON(ID INT PRIMARY KEY, NAME VARCHAR(50), AGE INT)");
        factory.execute("CREATE TABLE PET(ID INT PRIMARY KEY, OWNER INT, NAME VARCHAR(50))");
        factory.execute("CREATE TABLE NOTE(ID INT PRIMARY KEY, TEXT VARCHAR(50))");
        factory.execute("CREATE TABLE OWNER(ID INT PRIMARY KEY)");
        factory.execute("CREATE TABLE TAG(ID INT)");
        ConfigFile.CONFIG_FOLDER = tmp.getRoot().getPath();
        Files.write(new File(tmp.getRoot(), "dao.xml").toPath(),
                "<list><factory name=\"pets\"><query>SELECT * FROM PET WHERE OWNER=?</query></factory></list>"
                        .getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void close() {
        factory.shutdown();
    }

    private static Person person(int id) {
        return DBObject.load(Person.class, new StatsSet().set("ID", id));
    }

    @Test
    public void storesLoadsUpdatesAndRemovesObjectsWithLinkedCollections() {
        Person p = new Person();
        p.id = 1;
        p.name = "Иван";
        p.age = 30;
        Pet pet = new Pet();
        pet.id = 10;
        pet.owner = 1;
        pet.name = "Шарик";
        p.pets.add(pet);
        assertTrue(p.store());
        assertTrue(p.isExistsInDB());

        Person back = person(1);
        assertEquals("Иван", back.name);
        assertEquals(30, back.age);
        assertEquals(1, back.pets.size());
        assertEquals("Шарик", back.pets.get(0).name);

        back.age = 31;
        assertTrue(back.store());
        assertEquals(31, person(1).age);

        DBHashMap<Pet> byId = new DBHashMap<>(Pet.class);
        byId.add(back.pets.get(0));
        assertEquals("Шарик", byId.get(10).name);

        back.pets.clear();
        assertTrue(back.remove());
        assertNull(person(1));
    }

    @Test
    public void failedNestedRemovalRollsBackSafeDelete() {
        factory.execute("INSERT INTO OWNER VALUES (1)");
        factory.execute("INSERT INTO TAG VALUES (1)");
        Owner owner = DBObject.load(Owner.class, new StatsSet().set("ID", 1));
        assertTrue(owner.tag.isExistsInDB());
        assertFalse(owner.remove());
        assertNotNull(DBObject.load(Owner.class, new StatsSet().set("ID", 1)));
    }

    @Test
    public void lazyObjectsWaitForFlush() throws Exception {
        Note n = new Note();
        n.id = 5;
        n.text = "later";
        assertTrue(n.store());
        assertNull(DBObject.load(Note.class, new StatsSet().set("ID", 5)));
        Connection con = factory.getConnection();
        try {
            DBObject.flush(con);
        } finally {
            con.close();
        }
        assertEquals("later", DBObject.load(Note.class, new StatsSet().set("ID", 5)).text);

        assertTrue(n.remove());
        assertNotNull(DBObject.load(Note.class, new StatsSet().set("ID", 5)));
        DBObject.flush(null);
        assertNull(DBObject.load(Note.class, new StatsSet().set("ID", 5)));

        Note dropped = new Note();
        dropped.id = 6;
        assertTrue(dropped.store());
        assertTrue(dropped.remove());
        DBObject.flush(null);
        assertNull(DBObject.load(Note.class, new StatsSet().set("ID", 6)));
    }

    @Test
    public void factoryLoadsItsQueryAndMapsKeyByHash() throws Exception {
        factory.execute("INSERT INTO PET VALUES (20, 1, 'Мурка')");
        factory.execute("INSERT INTO PET VALUES (21, 2, 'Бобик')");
        Pets pets = new Pets();
        pets.load();
        assertEquals(1, pets.loaded.size());
        assertEquals("Мурка", pets.loaded.get(0).name);
        assertTrue(pets.loaded.get(0).isExistsInDB());
        assertFalse(new Pet().isExistsInDB());
        factory.execute("DELETE FROM PET");

        Connection con = factory.getConnection();
        Statement stm = con.createStatement();
        DatabaseFactory.closeAll(stm.executeQuery("SELECT 1"));
        assertTrue(stm.isClosed() && con.isClosed());
    }
}
