package gr.selvoro.citrongo.enterprise.client.basic.core.storage;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

/**
 * Opens a database written by SQLCipher 2 with SQLCipher 3: after the key is set, the file is
 * migrated to the version 3 format.
 */
public class SQLCipherV2toV3MigrationHelper implements SQLiteDatabaseHook {

    private final Context mContext;

    public SQLCipherV2toV3MigrationHelper(Context context) {
        mContext = context;
    }

    @Override
    public void preKey(SQLiteDatabase database) {
    }

    @Override
    public void postKey(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("PRAGMA cipher_migrate", null);
        try {
            cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
