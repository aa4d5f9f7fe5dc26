// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (see SQLiteDatabase in this folder).
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException() {
    }

    public SQLiteException(String message) {
        super(message);
    }
}
