/*
 * Wraps the SQLite table CSPTABLE, reached through CspDatabaseHelper, which holds one row per
 * characteristic with its package, class, priority, version, type, DSD path and DSD text. open()
 * must run first because it sets the database field that the delete, insert and query methods use.
 * queryAll turns each row into a CspEntry through readEntry.
 */
package com.zalvidor.emdk.mxframework.mxcspmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class CspDatabase {
	private CspDatabaseHelper helper;
	private SQLiteDatabase database;
	/**
	 * Order matters: readEntry reads positions 0 to 7 of this array, so EncryptedParm at position
	 * 8 is queried but not copied into the entry.
	 */
	public String[] columns = { "characteristic", "package", "class","priorityOrder","versionName","type","dsdpath","dsdfile" , "EncryptedParm"};

	public CspDatabase(Context context) {
		helper = new CspDatabaseHelper(context);
	}

	private CspEntry readEntry(Cursor cursor) {
		CspEntry entry = new CspEntry();
		entry.setCharacteristic(cursor.getString(0));
		entry.setPackageName(cursor.getString(1));
		entry.setClassName(cursor.getString(2));
		entry.setPriorityOrder(cursor.getString(3));
		entry.setVersionName(cursor.getString(4));
		entry.setType(cursor.getString(5));
		entry.setDsdPath(cursor.getString(6));
		entry.setDsdData(cursor.getString(7));  // "dsdfile" column holds the DSD text
		return entry;
	}

	public int deleteByCharacteristic(String characteristic) {
		String where = " characteristic = ?";
		// Returns the number of rows deleted; a null argument becomes the text "null" and matches
		// only rows holding that literal value.
		return database.delete("CSPTABLE", where, new String[] { String.valueOf(characteristic) });
	}

	/**
	 * values must hold at least nine strings in column order. The result is 0 when the
	 * characteristic already exists, otherwise the new row id, or -1 if the insert fails. For
	 * example, calling it twice with values[0] "X" inserts once and returns 0 the second time.
	 */
	public long insertIfAbsent( String[] values){
		long ret = 0;
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("characteristic", values[0]);
		contentvalues.put("package", values[1]);
		contentvalues.put("class", values[2]);
		contentvalues.put("priorityOrder", values[3]);
		contentvalues.put("versionName", values[4]);
		contentvalues.put("type", values[5]);
		contentvalues.put("dsdpath", values[6]);
		contentvalues.put("dsdfile", values[7]);
		contentvalues.put("EncryptedParm", values[8]);
		String query = "select " + "characteristic from CSPTABLE where characteristic" + " = ?";
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(values[0]) });
		if(cursor != null && cursor.getCount()<1)
		{
			ret = database.insert("CSPTABLE",
					null, contentvalues);
		}
			cursor.close();
			return ret;
	}


	public boolean open() {
		//open database
		database = helper.getWritableDatabase();
		// Reports whether the helper has just created the database, then resets that flag so later
		// opens return false.
		boolean ret = helper.getDatabaseCreated();
		helper.setDatabaseCreated(false);
		return ret;
	}

	public void close() {
		helper.close();
	}

	public List<CspEntry> queryAll() {
		ArrayList<CspEntry> arraylist = new ArrayList<>();
		//query all the records in the table
		Cursor cursor = database.query("CSPTABLE",
				columns, null, null, null, null,null);
		// On an empty table the cursor is already after the last row, so the loop is skipped and
		// an empty list is returned.
		cursor.moveToFirst();
		CspEntry entry;
		while (!cursor.isAfterLast()) {
			entry = readEntry(cursor);
			arraylist.add(entry);
			cursor.moveToNext();
		}

		//after we've accessed the cursor's data, we should close the cursor
		cursor.close();
		return arraylist;
	}
}
