package gr.selvoro.citrongo.enterprise.client.basic.core.storage;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * This class is a simple wrapper around an sqlite database.
 */
public class UniversalSQLiteDBContainer {

    /**
     * The wrapped database.
     */
    public SQLiteDatabase _db;

}
