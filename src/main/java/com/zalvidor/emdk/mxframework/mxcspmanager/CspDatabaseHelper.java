/*
 * Opens the SQLite file cspdata.db at schema version 7 and creates the CSPTABLE registry table,
 * keyed by characteristic. An upgrade from an older version drops the table and recreates it
 * empty, so registered entries do not survive a version change.
 */
package com.zalvidor.emdk.mxframework.mxcspmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CspDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Static, so it reports whether onCreate ran in this process for any helper instance, not just
     * this one; setDatabaseCreated can overwrite it.
     */
    private static boolean databaseCreated = false;

    public CspDatabaseHelper(Context context)
    {
        super(context, "cspdata.db", null, 7);
    }

    public void setDatabaseCreated(boolean isCreated)
    {
        databaseCreated = isCreated;
    }

    public boolean getDatabaseCreated()
    {
        return databaseCreated;
    }

    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase)
    {
        Log.d("MxCSPManagerService", "### SQL database. Create DataBase");
        String query = "create table CSPTABLE(characteristic text primary key, package text not null,  class text not null, priorityOrder text , versionName text, type text, dsdpath text, dsdfile text, EncryptedParm text)";
        sQLiteDatabase.execSQL(query);
        databaseCreated = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        String query = "DROP TABLE IF EXISTS CSPTABLE";
        db.execSQL(query);
        onCreate(db);
    }
}
