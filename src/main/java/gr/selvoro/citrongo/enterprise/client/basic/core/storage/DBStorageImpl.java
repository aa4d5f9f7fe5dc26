package gr.selvoro.citrongo.enterprise.client.basic.core.storage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;

import net.sqlcipher.database.SQLiteDatabase;

/**
 *
 * StorageImpl class for reading from and writing to a cached database.
 *
 */
@SuppressLint("DefaultLocale")
public class DBStorageImpl extends DBStorage {

	/* SQLite Database Name */
	private static String DBNAME = "storage.db";

	/* Open Helper */
	private DBOpenHelper _dbHelper;

	/* Database Context */
	private Context _context;
	
	/* Database Tables */
	public Variables VariablesTable = new Variables();
	public ApplicationPages ApplicationPagesTable = new ApplicationPages();
	public IrisDetails IrisDetailsTable = new IrisDetails();
	public Localization LocalizationTable = new Localization();
	public VmDatabases VmDatabasesTable = new VmDatabases();
	public VmDatabasesStartUpOperations VmDBStartUpOperationsTable = new VmDatabasesStartUpOperations();
	public VmDatabasesAccessControl VmDatabasesAccessControl = new VmDatabasesAccessControl();
	public Persistent PersistentTable = new Persistent();


	/**
	 * This class is the DBOpenHelper interface which opens or creates a sqlite database.
	 *
	 */
	private class DBOpenHelper extends UniversalSQLiteOpenHelper {

		DBOpenHelper(Context context) {
			// Schema version 2 (version 1 had no _applicationdefinitions). Raising it triggers onUpgrade, which drops every table, so all
			// stored rows are lost, not migrated.
			super(context, DBNAME, null, 2);
		}

        @Override
		public void onCreate(UniversalSQLiteDBContainer db) {

			// While access is blocked, no tables or triggers are created here.
			if (isDbAccessBlocked() == true) {
				return;
			}

			/*
			 * Create Tables and insert trigger
			 */
			db._db.execSQL(VariablesTable.getCreateTableStatement());
			db._db.execSQL(ApplicationPagesTable.getCreateTableStatement());
			db._db.execSQL(IrisDetailsTable.getCreateTableStatement());
			db._db.execSQL(LocalizationTable.getCreateTableStatement());
			db._db.execSQL(VmDBStartUpOperationsTable.getCreateTableStatement());
			db._db.execSQL(VmDatabasesTable.getCreateTableStatement());
			db._db.execSQL(VmDatabasesAccessControl.getCreateTableStatement());
			db._db.execSQL(PersistentTable.getCreateTableStatement());
			db._db.execSQL(ApplicationDefinitionTable.getCreateTableStatement());


			// The unique-insert triggers are created only after all the tables exist. Only these
			// three tables get one.
			db._db.execSQL(VariablesTable.getUniqueInsertTriggerStatement());
			db._db.execSQL(VmDatabasesTable.getUniqueInsertTriggerStatement());
			db._db.execSQL(VmDatabasesAccessControl.getUniqueInsertTriggerStatement());
		}

        @Override
		public void onUpgrade(UniversalSQLiteDBContainer db, int oldVersion, int newVersion) {

			if (isDbAccessBlocked() == true) {
				return;
			}
			
			// Every table is dropped before onCreate rebuilds the schema from scratch.
			db._db.execSQL("DROP TABLE IF EXISTS " + VariablesTable.getName());
			db._db.execSQL("DROP TABLE IF EXISTS " + ApplicationPagesTable.getName());
			db._db.execSQL("DROP TABLE IF EXISTS " + IrisDetailsTable.getName());
			db._db.execSQL("DROP TABLE IF EXISTS " + LocalizationTable.getName());
			db._db.execSQL("DROP TABLE IF EXISTS " + VmDBStartUpOperationsTable.getName());
			db._db.execSQL("DROP TABLE IF EXISTS " + VmDatabasesTable.getName());
			db._db.execSQL("DROP TABLE IF EXISTS " + VmDatabasesAccessControl.getName());
			db._db.execSQL("DROP TABLE IF EXISTS " + PersistentTable.getName());
			db._db.execSQL("DROP TABLE IF EXISTS " + ApplicationDefinitionTable.getName());

			// onCreate checks the block flag again, so a blocked upgrade leaves the tables dropped
			// but not recreated.
			onCreate(db);
		}
	}

	/**
	 * Class Constructor.
	 *
	 * @param context Active Context reference.
	 */
	public DBStorageImpl(Context context) {
		_context = context;
		_dbHelper = new DBOpenHelper(_context);
	}

	/**
	 * Closes the Database.
	 */
	@Override
	public void close() {
		synchronized(this) {
			if (_dbHelper != null) {
				_dbHelper.close();
			}
		}
	}

	/**
	 * Drops a table.
	 *
	 * @param Table corresponding to StorageImpl.Variables or StorageImpl.ApplicationPages.
	 */
	@Override
	public synchronized void dropTable(Table table) {

		if (isDbAccessBlocked() == true) {
			return;
		}

		String tableName = table.getName();
		if (tableName == null) {
			return;
		}

		UniversalSQLiteDBContainer db = null;
		try {
			db = _dbHelper.getWritableDatabase();
			// The DDL runs in an explicit BEGIN/COMMIT, so a failing statement is rolled back.
			db._db.execSQL("BEGIN;");
			db._db.execSQL("DROP TABLE IF EXISTS " + tableName);
			db._db.execSQL("COMMIT;");
		} catch (Exception ex) {
			if (db != null) {
				db._db.execSQL("ROLLBACK;");
			}
		}

		// Each operation closes its connection and the next call reopens it through the helper.
		if (db != null) {
			db._db.close();
		}
	}

	/**
	 * Creates a table if not available yet. Can be used to recreate a table that has been dropped.
	 *
	 * @param Table corresponding to DBStorage.Variables or DBStorage.ApplicationPages.
	 */
	@Override
	public synchronized void createTable(Table table) {

		if (isDbAccessBlocked() == true) {
			return;
		}

		String tableName = table.getName();
		if (tableName == null) {
			return;
		}

		UniversalSQLiteDBContainer db = null;
		try {
			db = _dbHelper.getWritableDatabase();
			db._db.execSQL("BEGIN;");
			db._db.execSQL(table.getCreateTableStatement());
		    db._db.execSQL("COMMIT;");
		} catch (Exception ex) {
			if (db != null) {
				db._db.execSQL("ROLLBACK;");
			}
		}

		if (db != null) {
			db._db.close();
		}
	}

	/**
	 * Inserts a row to the designated table.
	 *
	 * @param table 	Table to insert the data into.
	 * @param values 	List of column names and values.
	 *
	 * @return The id of the inserted row, -1 on insert failure, 0 on error.
	 */
	@Override
	public synchronized long insert(Table table, ContentValues values) {

		if (isDbAccessBlocked() == true) {
			// 0 here means blocked or unnamed table. This is kept apart from -1, which means the
			// insert itself failed.
			return (0);
		}

		String tableName = table.getName();
		if (tableName == null) {
			return (0);
		}

		long rowReturn = 0;

		UniversalSQLiteDBContainer db = null;
		try {
			db = _dbHelper.getWritableDatabase();
			db._db.execSQL("BEGIN;");
			rowReturn = db._db.insert(tableName, null, values);
			// On -1 the row was not stored, so the transaction is rolled back rather than
			// committed.
			if (rowReturn != -1) {
				db._db.execSQL("COMMIT;");
			} else {
				db._db.execSQL("ROLLBACK;");
			}
			db._db.close();
		} catch (Exception ex) {
			if (db != null) {
				db._db.execSQL("ROLLBACK;");
				db._db.close();
			}
			// An exception reports 0, not -1.
			rowReturn = 0;
		}

		return rowReturn;
	}

	/**
	 * Inserts multiple rows to the designated tables in a transaction.
	 *
	 * @param data Object containing all insertions.
	 *
	 * @return The sum of the inserted row ids, 0 on error.
	 */
	@Override
	public synchronized long insert(ArrayList<BatchInsertDataContainer> data) {

		if (isDbAccessBlocked() == true) {
			return (0);
		}

		if (data == null || data.size() <= 0) {
			return (0);
		}

		long rowReturn = 0;
		long resultReturn = 0;

		UniversalSQLiteDBContainer db = null;
		try {
			db = _dbHelper.getWritableDatabase();
			db._db.execSQL("BEGIN;");

			Iterator<BatchInsertDataContainer> it = data.iterator();
			while (it.hasNext()) {
				BatchInsertDataContainer insertItem = it.next();
				// Items without a table name are skipped silently and add nothing to the total.
				if (insertItem.getTableName() == null) {
					continue;
				}

				rowReturn = db._db.insert(insertItem.getTableName(), null, insertItem.getValues());

				// One failed insert rolls back the whole batch, including rows already inserted in
				// it.
				if (rowReturn == -1) {
					db._db.execSQL("ROLLBACK;");
                    db._db.close();
					return (0);
				} else {
					// This sums row ids, not a row count. New rows with ids 4 and 5 give 9.
					resultReturn += rowReturn;
				}
			}

			// A batch whose items were all skipped rolls back and returns 0.
			if (resultReturn > 0) {
				db._db.execSQL("COMMIT;");
			} else {
				db._db.execSQL("ROLLBACK;");
                db._db.close();
				return (0);
			}

			db._db.close();
		}  catch (Exception e1) {
			e1.printStackTrace();

			try {
				db._db.execSQL("ROLLBACK;");
				db._db.close();
				resultReturn = 0;
			}  catch (Exception e) {
				e.printStackTrace();
				resultReturn = 0;
			}
		}

		return resultReturn;
	}

	/**
	 * Updates the designated table.
	 *
	 * @param table Table to update.
	 * @param values List of column names and values. 
	 * @param whereclause Optional where clause.
	 * @param whereargs Optional where arguments.
	 * @return Number of affected rows, 0 on error.
	 */
	@Override
	public synchronized long update(Table table, ContentValues values, String whereclause, String[] whereargs) {

		if (isDbAccessBlocked() == true) {
			return (0);
		}

		long resultReturn = 0;

		String tableName = table.getName();
		if (tableName == null) {
			return (0);
		}

		UniversalSQLiteDBContainer db = null;
		try {
			db = _dbHelper.getWritableDatabase();
			db._db.execSQL("BEGIN;");
			// Zero matching rows still commits and returns 0, the same value as an error.
			resultReturn = db._db.update(tableName, values, whereclause, whereargs);
			if (resultReturn != -1) {
				db._db.execSQL("COMMIT;");
			} else {
				db._db.execSQL("ROLLBACK;");
			}
			db._db.close();
		} catch (Exception ex) {
			if (db != null) {
				db._db.execSQL("ROLLBACK;");
				db._db.close();
			}
			resultReturn = 0;
		}

		return resultReturn;
	}

    /**
     * Bulk Update.
     *
     * @param data ArrayList<BatchUpdateDataContainer>
     *
     * @return Number of affected rows, 0 on error.
     */
    @Override
    public synchronized long update(ArrayList<BatchUpdateDataContainer> data) {

        if (isDbAccessBlocked() == true) {
            return (0);
        }

        if (data == null || data.size() <= 0) {
            return (0);
        }

        long returnResult = 0;
        long result = 0;

        UniversalSQLiteDBContainer db = null;
        try {
            db = _dbHelper.getWritableDatabase();
            db._db.execSQL("BEGIN;");

            Iterator<BatchUpdateDataContainer> it = data.iterator();
            while (it.hasNext()) {
                BatchUpdateDataContainer updateItem = it.next();
                if (updateItem.getTableName() == null) {
                    continue;
                }

                result = db._db.update(updateItem.getTableName(), updateItem.getValues(), updateItem.getWhereClause(), updateItem.getWhereArgs());

                // One failed update rolls back every earlier update in the batch.
                if (result == -1) {
                    db._db.execSQL("ROLLBACK;");
                    db._db.close();
                    return (0);
                } else {
                    returnResult += result;
                }
            }

            // A batch where no where clause matched any row is rolled back and returns 0, even
            // though no statement failed.
            if (returnResult > 0) {
                db._db.execSQL("COMMIT;");
            } else {
                db._db.execSQL("ROLLBACK;");
                db._db.close();
                return (0);
            }

            db._db.close();
        }  catch (Exception e) {
            if (db != null) {
                db._db.execSQL("ROLLBACK;");
                db._db.close();
            }
            returnResult = 0;
        }

        return returnResult;
    }

	/**
	 * Returns the contents of a table.
	 *
	 * @param table Indicates which table to return.
	 * @return The contents of the selected table.
	 */
	@Override
	public synchronized ArrayList<ContentValues> selectAll(Table table) {
		// Runs the table's own select-all statement without bound arguments.
		return (select(table, table.getSelectAllStatement(), null));
	}

	/**
	 * Returns the list of ContentValues matching a selection.
	 *
	 * @param table Table
	 * @param selectionQuery SQL query to run. Use `?` to use selection arguments.
	 * @param selectionArgs Optional selection arguments which will be bound to the query.
	 * @return The requested ContentValue list based on selection.
	 */
	@Override
	public synchronized ArrayList<ContentValues> select(Table table, String selectionQuery, String[] selectionArgs) {
		// The name is read before the block check, so table must not be null even when access is
		// blocked.
		String tableName = table.getName();
		ArrayList<ContentValues> returnList = new ArrayList<ContentValues>();

		if (isDbAccessBlocked() == true) {
			return (returnList);
		}

		if (tableName == null) {
			return (returnList);
		}

		UniversalSQLiteDBContainer db = null;
		Cursor cursor = null;
		try {

			db = _dbHelper.getWritableDatabase();
			// The query runs exactly as given. The table argument only requires a non-null name,
			// and the query need not read from that table.
			cursor = db._db.rawQuery(selectionQuery, selectionArgs);

			if (cursor.moveToFirst()) {
				do {
					ContentValues row = new ContentValues();

					for (int j = 0; j < cursor.getColumnCount(); j ++) {
						// Every column is read as a string. Result columns with the same name
						// overwrite each other in the row.
						String value = cursor.getString(j);
						String key = cursor.getColumnName(j);
						row.put(key, value);
					}

					returnList.add(row);
				} while (cursor.moveToNext());
			}

			cursor.close();
			db._db.close();

		} catch (Exception ex) {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db._db.close();
			}
		}

		return returnList;
	}

    /**
     * Recreates the VM databases access control table and its insert trigger.
     */
    @Override
    public synchronized void emergencyDbPatch() {

        // Unlike the other operations, this skips the block check and runs without an explicit
        // transaction.
        UniversalSQLiteDBContainer db = null;
        try {

            db = _dbHelper.getWritableDatabase();

			db._db.execSQL(VmDatabasesAccessControl.getCreateTableStatement());
			db._db.execSQL(VmDatabasesAccessControl.getUniqueInsertTriggerStatement());

        } catch (Exception ex) {
        }

        if (db != null) {
            db._db.close();
        }

    }

    /**
     * This API method checks if FIPS is supported by the current platform.
     *
     * @return True when FIPS is (theoretically) possible.
     */
    @Override
    public boolean isFipsSupported() {
        // Always true, whatever the platform.
        return true;
    }

    /**
     * This API method enables/disables FIPS runtime compatibility.
     *
     * @param isFipsEnabled FIPS enablement flag
     */
    @Override
    public void enableFips(boolean isFipsEnabled) {
        // Static SQLCipher call: the mode is not tied to this instance's database.
        SQLiteDatabase.fipsSetMode(isFipsEnabled);
    }

    /**
     * This API method checks if FIPS is enabled properly.
     *
     * @return True when FIPS is runtime enabled.
     */
    @Override
    public boolean isFipsEnabled() {
        return SQLiteDatabase.isFipsEnabled();
    }

}
