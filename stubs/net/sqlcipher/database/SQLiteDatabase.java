// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase: it hands every call
// on to Android's own android.database.sqlite.SQLiteDatabase, which works on the plain database
// file. It does NOT encrypt: passwords are taken and not used, and there is no native library to
// load.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase mDatabase;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Does nothing: Android's SQLite needs no library loaded.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Opens the file at path, creating it if needed. The password is not used.
     */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password,
                                                      CursorFactory factory) {
        try {
            return new SQLiteDatabase(
                    android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDatabase.rawQuery(sql, selectionArgs);
    }

    public void close() {
        mDatabase.close();
    }
}
