/*
 * Opens one named SQLite database per instance and runs SQL against it. The constructor builds the
 * open helper, then does the startup work in one transaction. That work reads the target version
 * and the pending operations recorded for this database name in the shared DBStorage. It runs each
 * operation, with table upgrades going through a schema comparison first, then marks them
 * processed and writes the new version. Every public method is synchronized on the instance and
 * takes a writable handle from the helper; the execute and query methods close that handle before
 * returning.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.storage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.UniversalSQLiteDBContainer;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.UniversalSQLiteOpenHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.vmutils.VMDBSchema;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

@SuppressLint("DefaultLocale")
public class VMDatabaseEntryImpl extends VMDatabaseEntry {

    private Context _context;

    private String _dbName;
    /**
     * Created once in the constructor; every call gets its writable handle from it.
     */
    private VMDBOpenHelper _dbHelper;

    /**
     * Bookkeeping table inside this database that holds a single version row: onCreate creates it
     * and seeds it with 0, and the unconditional UPDATE rewrites that one row.
     */
    private static final String CREATE_DBVERSION_TABLE = "CREATE TABLE IF NOT EXISTS _dbVersion (_currentversion REAL DEFAULT '0')";
    private static final String INIT_DBVERSION_TABLE = "INSERT INTO _dbVersion (_currentversion ) values('0')";
    private static final String UPDATE_DBVERSION = "UPDATE _dbVersion set _currentversion='%f'";
    /**
     * Loaded from DBStorage by propagateDbVersion during startup and written into _dbVersion at
     * the end of the startup transaction.
     */
    private double _targetVersion;

    @Override
    public synchronized void close() {
        if (_dbHelper != null) {
            _dbHelper.close();
        }
    }

    public VMDatabaseEntryImpl(String dbName) {
        // _dbName must be set before the helper is built, because VMDBOpenHelper passes it to its
        // super constructor as the database name.
        this._dbName = dbName;
        this._context = GlobalApplicationContext.getGlobalApplicationContext();
        // Startup operations run right after this, so pending operations are applied before any
        // caller can run SQL on the new instance.
        this._dbHelper = new VMDBOpenHelper(this._context);

        /* make the required operations in order for the vm db to operate correctly */
        this.executeStartupOperations();
    }

    @Override
    public synchronized String databaseExecuteSQL(String sqlStatement) {

        UniversalSQLiteDBContainer _db_handle = null;

        // A null statement runs nothing and reports success as an empty string.
        if (sqlStatement != null) {

            _db_handle = this._dbHelper.getWritableDatabase();

            // The explicit BEGIN makes the statement all-or-nothing: on failure ROLLBACK undoes
            // it, the handle is closed, and the exception message (or a fixed fallback when it has
            // none) is returned instead of "".
            _db_handle._db.execSQL("BEGIN;");

            try {
                _db_handle._db.execSQL(sqlStatement);
            } catch (Exception ex) {
                Timber.d(ex, "databaseExecuteSQL");

                _db_handle._db.execSQL("ROLLBACK;");
                _db_handle._db.close();

                return (ex.getMessage() != null) ? ex.getMessage() : "Cannot execute sql";
            }
            _db_handle._db.execSQL("COMMIT;");
            _db_handle._db.close();
        }

        return "";
    }

    @Override
    public synchronized String databaseExecuteSQL(ArrayList<String> sqlStatementsArray) {

        UniversalSQLiteDBContainer _db_handle = null;

        // Same contract as the single form, but the whole list shares one transaction: with [a, b,
        // c] where b fails, a is rolled back, c never runs and only b's error message comes back.
        if (sqlStatementsArray != null) {

            _db_handle = this._dbHelper.getWritableDatabase();
            _db_handle._db.execSQL("BEGIN;");

            try {
                for (String statement : sqlStatementsArray) {
                    _db_handle._db.execSQL(statement);
                }
            } catch (Exception ex) {
                Timber.d(ex, "databaseExecuteSQL-array");

                _db_handle._db.execSQL("ROLLBACK;");
                _db_handle._db.close();

                return (ex.getMessage() != null) ? ex.getMessage() : "Cannot execute sql";
            }
            _db_handle._db.execSQL("COMMIT;");
            _db_handle._db.close();
        }

        return "";
    }

    @Override
    public synchronized ArrayList<String> databaseExecuteSQLTransactional(ArrayList<String> sqlStatementsArray) {
        // Holds one result per statement actually run. For [a, b, c] with b failing, the result is
        // ["", b's message]; the loop stops, c never runs, and the ROLLBACK below undoes a as
        // well. With no failure every entry is "" and all statements commit together.
        ArrayList<String> results = new ArrayList<String>();
        UniversalSQLiteDBContainer _db_handle = this._dbHelper.getWritableDatabase();
        _db_handle._db.execSQL("BEGIN;");
        boolean failed = false;
        for (String statement : sqlStatementsArray) {
            String result = executeStatement(_db_handle, statement);
            results.add(result);
            if (result.length() > 0) {
                failed = true;
                break;
            }
        }
        _db_handle._db.execSQL(failed ? "ROLLBACK;" : "COMMIT;");
        _db_handle._db.close();
        return results;
    }

    @Override
    public synchronized ArrayList<String> databaseExecuteSQLStopOnError(ArrayList<String> sqlStatementsArray) {
        return executeEach(sqlStatementsArray, true);
    }

    @Override
    public synchronized ArrayList<String> databaseExecuteSQLContOnError(ArrayList<String> sqlStatementsArray) {
        return executeEach(sqlStatementsArray, false);
    }

    /**
     * Shared by the stop-on-error and continue-on-error forms. No BEGIN is issued, so under SQLite
     * autocommit each successful statement is committed on its own and stays even if a later one
     * fails. For [a, b, c] with b failing, stopOnError gives ["", b's message] and leaves c unrun;
     * otherwise c also runs and its result is appended.
     */
    private ArrayList<String> executeEach(ArrayList<String> sqlStatementsArray, boolean stopOnError) {
        ArrayList<String> results = new ArrayList<String>();
        UniversalSQLiteDBContainer _db_handle = this._dbHelper.getWritableDatabase();
        for (String statement : sqlStatementsArray) {
            String result = executeStatement(_db_handle, statement);
            results.add(result);
            if (stopOnError && result.length() > 0) {
                break;
            }
        }
        _db_handle._db.close();
        return results;
    }

    /**
     * Maps a statement outcome onto the batch convention: "" for success, and the exception
     * message or a fixed fallback for failure. This is why callers test length() > 0 to detect an
     * error.
     */
    private static String executeStatement(UniversalSQLiteDBContainer _db_handle, String statement) {
        try {
            _db_handle._db.execSQL(statement);
            return "";
        } catch (Exception ex) {
            Timber.d(ex, "databaseExecuteSQL-batch");
            return (ex.getMessage() != null) ? ex.getMessage() : "Cannot execute sql";
        }
    }

    @Override
    public synchronized ArrayList<ContentValues> executeQuery(String sqlStatement) {

        // Each row becomes a ContentValues keyed by column name, with every value read as a
        // string, so numbers come back as text. If two result columns share a name, the later one
        // overwrites the earlier in that row. A query with no rows gives an empty list.
        ArrayList<ContentValues> toReturn = new ArrayList<ContentValues>();

        UniversalSQLiteDBContainer _db_handle = this._dbHelper.getWritableDatabase();
        Cursor db_cursor = _db_handle._db.rawQuery(sqlStatement, null);
        if (db_cursor.moveToFirst()) {
            do {
                ContentValues row = new ContentValues();
                for (int c_count = 0; c_count < db_cursor.getColumnCount(); c_count++) {
                    /* read the string value of the column on the current cursor */
                    String value = db_cursor.getString(c_count);
                    String columnName = db_cursor.getColumnName(c_count);
                    row.put(columnName, value);
                }
                toReturn.add(row);
            } while (db_cursor.moveToNext());
        }

        db_cursor.close();
        _db_handle._db.close();

        return toReturn;
    }

    @Override
    public synchronized boolean tableExists(String tableName) {

        boolean toReturn = false;

        UniversalSQLiteDBContainer _db_handle = this._dbHelper.getWritableDatabase();

        if (_db_handle._db != null && _db_handle._db.isOpen()) {
            // The name is bound as a parameter, and String.valueOf turns a null name into the text
            // "null". The count includes only entries of type table, so a view or index with that
            // name still gives false.
            Cursor db_cursor = _db_handle._db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{String.valueOf(tableName)});
            if (db_cursor.moveToFirst()) {
                final int count = db_cursor.getInt(0);
                db_cursor.close();
                if (count > 0) {
                    toReturn = true;
                }
            }
        }
        return toReturn;
    }


    private void executeStartupOperations() {
        UniversalSQLiteDBContainer _db_handle = null;
        boolean transactionStarted = false;
        try {
            /* have to retrieve existing and pending db operations */
            _db_handle = this._dbHelper.getWritableDatabase();

            /* propagate the current version of the db */
            propagateDbVersion();

            // Getting the handle first lets a brand-new file run onCreate and receive its
            // _dbVersion row, and _targetVersion is loaded before the transaction starts.
            // transactionStarted tells the catch block whether a ROLLBACK is needed, since issuing
            // one with no open transaction would itself fail.
            _db_handle._db.execSQL("BEGIN;");
            transactionStarted = true;

            DBStorage dbInstance = DBStorage.getInstance();
            // Pending operations are read from the shared DBStorage, not from this database,
            // filtered by this database's name.
            ArrayList<ContentValues> pendingDBoperations = dbInstance.select(dbInstance.VmDBStartUpOperationsTable, dbInstance.VmDBStartUpOperationsTable.getSelectPendingOperationsStatement(this._dbName), null);
            /* UPDATE Pending Status */
            ArrayList<DBStorage.BatchUpdateDataContainer> pendingOperationsStatusUpdates = new ArrayList<DBStorage.BatchUpdateDataContainer>();
            for (ContentValues operation : pendingDBoperations) {
                String sqlStatement = operation.getAsString("_sqlstatement");
                // _id and _operationtype are parsed outside the per-operation try, so a
                // non-numeric value escapes to the outer catch and rolls back everything run so
                // far.
                int pending_id = Integer.parseInt(operation.getAsString("_id"));
                int operationType = Integer.parseInt(operation.getAsString("_operationtype"));
                try {
                    /* resolve and execute the sql statement */
                    if (operationType == 1) {
                        /* is table - up grade, have to process the statement */
                        String operateOnTable = operation.getAsString("_operatesontable");
                        // For operation type 1, migrateTable first compares the live columns with
                        // the target schema and runs its upgrade statements; only when it did
                        // nothing is the stored statement executed instead.
                        boolean isDone = this.migrateTable(_db_handle, operateOnTable, sqlStatement);
                        if (!isDone) {
                            String resolvedSQLStatement = this.resolve(sqlStatement);
                            _db_handle._db.execSQL(resolvedSQLStatement);
                        }
                    } else {
                        String resolvedSQLStatement = this.resolve(sqlStatement);
                        _db_handle._db.execSQL(resolvedSQLStatement);
					}
                } catch (Exception ex) {
                    // a failed operation is still marked as processed
                }

                // The operation is marked processed whether or not it succeeded, because the inner
                // catch swallows the failure. The flag changes are collected and written in a
                // single DBStorage.update call after the loop.
                operation.put("_pending", "0");
                String tableName = dbInstance.VmDBStartUpOperationsTable.getName();
                String whereClause = dbInstance.VmDBStartUpOperationsTable.getUpdatePendingOperationStatement(pending_id);
                DBStorage.BatchUpdateDataContainer buDataContainer = new DBStorage.BatchUpdateDataContainer(tableName, operation, whereClause, null);
                pendingOperationsStatusUpdates.add(buDataContainer);
            }

            dbInstance.update(pendingOperationsStatusUpdates);

            /* update db version */
            _db_handle._db.execSQL(getUpdateDBVersionStatement());

            // The version UPDATE runs inside the same transaction as the operations, so the stored
            // version changes only when every step up to here succeeded.
            _db_handle._db.execSQL("COMMIT;");
            _db_handle._db.close();

            pendingOperationsStatusUpdates.clear();

            pendingDBoperations.clear();

        } catch (Exception ex) {
            Timber.d(ex, "executeStartupOperations(): sql exception indeed occured");

            // When the handle was never obtained, _db_handle stays null and neither ROLLBACK nor
            // close is attempted.
            if (transactionStarted) {
                _db_handle._db.execSQL("ROLLBACK;");
            }
            if (_db_handle != null) {
                _db_handle._db.close();
            }
        }
    }

    private boolean migrateTable(UniversalSQLiteDBContainer _db_handle, String operateOnTable, String newSchemaDescription) {
        boolean isDone = false;
        VMDBSchema targetTableSchema = this.getTargetSchema();
        if (operateOnTable.trim().startsWith("[") && operateOnTable.trim().endsWith("]")) {
            // found the pattern to be [table_name];
            // unwrap it
            operateOnTable = StringUtils.removeEnd(StringUtils.removeStart(operateOnTable, "["), "]");
        }
        String currentSchemaForTable = this.getCurrentSchemaForTable(_db_handle, operateOnTable);
        if (currentSchemaForTable != null && targetTableSchema != null) {
            // check schema state
            if (targetTableSchema.tableUpgradeIsRequired(operateOnTable, currentSchemaForTable, newSchemaDescription)) {
                ArrayList<String> statements = targetTableSchema.getUpgradeStatements();
                for (String statement : statements) {
                    _db_handle._db.execSQL(statement);
                }
                statements.clear();
                isDone = true;
            }
        }
        return isDone;
    }

    private String getCurrentSchemaForTable(UniversalSQLiteDBContainer _db_handle, String tableName) {
        String toReturn = null;
        String sqlStatement = String.format("pragma table_info('%s')", tableName);
        Cursor db_cursor = _db_handle._db.rawQuery(sqlStatement, null);
        if (db_cursor.moveToFirst()) {
            StringBuilder sb = new StringBuilder(tableName);
            sb.append(";");
            int lastItemArrayIndex = db_cursor.getCount();
            int currentColCount = 1;
            do {
                final String name = db_cursor.getString(db_cursor.getColumnIndex("name"));
                sb.append(name);
                if (currentColCount != lastItemArrayIndex) {
                    sb.append(",");
                }
                currentColCount++;
            } while (db_cursor.moveToNext());
            db_cursor.close();
            toReturn = sb.toString();
        } else {
            db_cursor.close();
        }
        return toReturn;
    }

    /**
     * Returns the statement unchanged; every startup statement passes through here before execSQL.
     */
    private String resolve(String sqlStatement) {
        return sqlStatement;
    }

    /**
     * Only the first matching row is used, and its first and last characters are cut off before
     * parsing. When no row is stored the result is null, which turns migrateTable into a no-op.
     */
    private VMDBSchema getTargetSchema() {
        VMDBSchema dbTargetSchema = null;
        DBStorage dbInstance = DBStorage.getInstance();
        ArrayList<ContentValues> dbSchema = dbInstance.select(dbInstance.VmDatabasesTable, dbInstance.VmDatabasesTable.getSelectDbShortSchema(this._dbName), null);
        if (!dbSchema.isEmpty()) {
            // the schema is in the db
            String storedSchema = dbSchema.get(0).getAsString("_schema");
            storedSchema = storedSchema.substring(1, storedSchema.length() - 1);
            dbTargetSchema = new VMDBSchema(storedSchema);
        }
        return dbTargetSchema;
    }

    private void propagateDbVersion() {
        DBStorage dbInstance = DBStorage.getInstance();
        ArrayList<ContentValues> dbVersion = dbInstance.select(dbInstance.VmDatabasesTable, dbInstance.VmDatabasesTable.getSelectDbVersionStatement(this._dbName), null);
        // A database with no entry in DBStorage is treated as version 1; otherwise the stored
        // _dbversion is used as it is.
        double targetDbVersion = 0f;
        if (dbVersion.isEmpty()) {
            /* the table in db global storage (master table) does not contains this table specific entry, so default to 1f */
            targetDbVersion = 1f;
        } else {
            targetDbVersion = dbVersion.get(0).getAsDouble("_dbversion");
        }
        _targetVersion = targetDbVersion;
    }

    private String getUpdateDBVersionStatement() {
        // Locale.US keeps the decimal separator a dot whatever the device locale. %f prints six
        // decimals, so a target of 2 gives UPDATE _dbVersion set _currentversion='2.000000'.
        return String.format(Locale.US, UPDATE_DBVERSION, _targetVersion);
    }

    private class VMDBOpenHelper extends UniversalSQLiteOpenHelper {

        VMDBOpenHelper(Context context) {
            // The helper's own version stays 1, so versioning of the content lives in the
            // _dbVersion table rather than in onUpgrade, which does nothing.
            super(context, _dbName, null, 1);
        }

        @Override
        public void onCreate(UniversalSQLiteDBContainer _db_handle) {
            // Runs when the file is first created: it makes the table plus one row at 0, which is
            // the single row the later UPDATE rewrites.
            _db_handle._db.execSQL(CREATE_DBVERSION_TABLE);
            _db_handle._db.execSQL(INIT_DBVERSION_TABLE);
        }

        @Override
        public void onUpgrade(UniversalSQLiteDBContainer sqLiteDatabase, int oldVersion, int newVersion) {

        }
    }
}
