// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException: the unchecked
// error the stand-in database classes throw when Android's SQLite fails to open a database.
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
