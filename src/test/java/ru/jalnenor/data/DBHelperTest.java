package ru.jalnenor.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The schedule table that DBHelper creates, read back through ScheduleRecord.
 */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    @Test
    public void createsScheduleTableInRecordOrder() {
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        ContentValues row = new ContentValues();
        // WHEN is an SQL keyword, so the column name is quoted.
        row.put("\"WHEN\"", ScheduleRecord.MON | ScheduleRecord.FRI);
        row.put("INTERVAL", 60);
        row.put("ADDRESS", "ftp://host/path");
        row.put("LOGIN", "user");
        row.put("PASSWORD", "secret");
        row.put("START", 1);
        row.put("END", 2);
        // insertOrThrow makes a schema mismatch fail here instead of returning -1.
        db.insertOrThrow("SCHEDULE", null, row);
        try (Cursor c = db.query("SCHEDULE", null, null, null, null, null, null)) {
            c.moveToFirst();
            ScheduleRecord r = new ScheduleRecord(c);
            // MON | FRI reads back as 17.
            assertEquals(17, r.WHEN);
            assertEquals("ftp://host/path", r.ADDRESS);
            assertEquals(2, r.END);
        }
    }
}
