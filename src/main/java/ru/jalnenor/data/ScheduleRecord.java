/*
 * Holds one SCHEDULE row in public fields, filled either with defaults or by column position from
 * a Cursor.
 */
package ru.jalnenor.data;

import android.database.Cursor;

public class ScheduleRecord {
	/**
	 * Each day is a distinct bit, so days combine by OR; EVERYDAY sets all seven bits,
	 * 1+2+4+8+16+32+64 = 127.
	 */
	public static final int MON = 1;
	public static final int TUE = 2;
	public static final int WED = 4;
	public static final int THU = 8;
	public static final int FRI = 16;
	public static final int SAT = 32;
	public static final int SUN = 64;
	public static final int EVERYDAY = 127;

	public long ID;
	public long START = -1; 
	public long END = -1;
	public int WHEN = EVERYDAY;
	public int INTERVAL = 5*60;
	public String ADDRESS;
	public String LOGIN;
	public String PASSWORD;

	public ScheduleRecord() {}

	public ScheduleRecord(Cursor c) {
		ID = c.getLong(0);
		WHEN = c.getInt(1);
		INTERVAL = c.getInt(2);
		ADDRESS = c.getString(3);
		LOGIN = c.getString(4);
		PASSWORD = c.getString(5);
		START = c.getLong(6);
		END = c.getLong(7);
	}
}
