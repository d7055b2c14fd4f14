package ru.jalnenor.data;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.jalnenor.Core;

public class DBHelper extends SQLiteOpenHelper {

	private static DBHelper _instance;

	/**
	 * Lazily created on first call with no locking, so two threads calling at once could each
	 * build a helper; the database file is always named "db" at schema version 1.
	 */
	public static DBHelper getInstance()  {
		if(_instance == null)
			_instance = new DBHelper();
		return _instance;
	}

	private DBHelper() {
		super(Core.getInstance(), "db", null, 1);
	}

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here must match the indexes read by ScheduleRecord(Cursor): _id 0, WHEN 1
		// through END 7. WHEN is a keyword of SQLite, so the name is quoted.
		db.execSQL("CREATE TABLE SCHEDULE(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				"\"WHEN\" INTEGER NOT NULL, " +
				"INTERVAL INTEGER NOT NULL, " +
				"ADDRESS TEXT NOT NULL, " +
				"LOGIN TEXT NOT NULL, " +
				"PASSWORD TEXT NOT NULL, " +
				"START INTEGER NOT NULL, " +
				"END INTEGER NOT NULL" +
				");");
	}

	/**
	 * Schema is still version 1, so nothing runs; raising the version without adding steps here
	 * leaves the old table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
