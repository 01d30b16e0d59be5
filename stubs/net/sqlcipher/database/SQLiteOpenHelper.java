// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper: it delegates to
// Android's own android.database.sqlite.SQLiteOpenHelper, so opening the file and the version
// check (user_version, onCreate/onUpgrade) are Android's. It does NOT encrypt: the password is
// taken and not used.
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper mHelper;

    /**
     * name is a file in the app's databases directory (context.getDatabasePath(name)).
     */
    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db,
                                  int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    /**
     * Opens the database through Android's helper. An Android SQLiteException is rethrown as this
     * package's SQLiteException.
     */
    public SQLiteDatabase getReadableDatabase(String password) {
        try {
            return new SQLiteDatabase(mHelper.getReadableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public synchronized void close() {
        mHelper.close();
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
