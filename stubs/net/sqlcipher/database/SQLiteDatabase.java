// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (native library, no JVM build): hands every call on to Android's SQLite; the key is accepted but the file is not encrypted.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    private static boolean sFipsMode;

    private final android.database.sqlite.SQLiteDatabase mDb;
    private int mReferences = 1;

    public interface CursorFactory {
    }

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    public static synchronized void loadLibs(Context context) {
        // Nothing to load: Android's SQLite is built in.
    }

    public static void fipsSetMode(boolean enabled) {
        sFipsMode = enabled;
    }

    public static boolean isFipsEnabled() {
        return sFipsMode;
    }

    public static SQLiteDatabase create(CursorFactory factory, String password) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.create(null));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return openDatabase(path, password, factory, flags, null);
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        try {
            // The factory argument is not passed on, so cursors always come from Android's default
            // factory, whereas SQLCipher builds cursors with the factory it is given.
            android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags);
            SQLiteDatabase wrapper = new SQLiteDatabase(db);
            // SQLCipher calls preKey before it applies the key and postKey after it; this stub
            // runs the two back to back on an unkeyed Android database, so the call order holds
            // but no keying happens between them.
            if (hook != null) {
                hook.preKey(wrapper);
                hook.postKey(wrapper);
            }
            return wrapper;
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY, hook);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY, null);
    }

    public void execSQL(String sql) {
        try {
            mDb.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            mDb.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return mDb.rawQuery(sql, selectionArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    public void setVersion(int version) {
        mDb.setVersion(version);
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public boolean inTransaction() {
        return mDb.inTransaction();
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public boolean isReadOnly() {
        return mDb.isReadOnly();
    }

    public String getPath() {
        return mDb.getPath();
    }

    public synchronized void acquireReference() {
        mReferences++;
    }

    public synchronized void releaseReference() {
        if (--mReferences <= 0 && mDb.isOpen()) {
            mDb.close();
        }
    }

    public void close() {
        mDb.close();
    }
}
