package com.solvelin.appsupport.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvotec.debug.D;

/**
 * SQLiteOpenHelper with short row helpers. Tables are expected to have an "id" primary key.
 */
public abstract class DB extends SQLiteOpenHelper {

	public DB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * @return the new row id, or -1 on error
	 */
	public long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	public int update(String table, long id, ContentValues values) {
		return getWritableDatabase().update(table, values, "id=?", new String[]{String.valueOf(id)});
	}

	public int delete(String table, String where) {
		return getWritableDatabase().delete(table, where, null);
	}

	/**
	 * @param log whether to log the sql and the number of rows found
	 */
	public Cursor query(String sql, boolean log) {
		Cursor c = getReadableDatabase().rawQuery(sql, null);
		if (log)
			D.w("sql=" + sql + ", count=" + c.getCount());
		return c;
	}

	/**
	 * Logs every row of every table.
	 */
	public void debug() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		while (tables.moveToNext()) {
			String table = tables.getString(0);
			Cursor c = db.query(table, null, null, null, null, null, null);
			D.w(table + ": " + DatabaseUtils.dumpCursorToString(c));
			c.close();
		}
		tables.close();
	}
}
