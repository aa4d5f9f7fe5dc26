/*
 * Describes the client's built-in SQLite tables and gives one shared entry point to the storage
 * that runs against them. Each inner table class builds plain SQL strings (create, select,
 * optional uniqueness trigger) from its column constants and lists its columns in a fixed order.
 * The abstract methods work on those table objects and must be implemented by the class that
 * getInstance loads by name. getInstance creates that single instance lazily under a lock, and
 * cleanupDBStorageInstance closes it and clears it so a later getInstance builds a fresh one. A
 * static flag lets callers mark every database as blocked, and a successful creation clears it
 * again.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class DBStorage {

    public static final String PREFERENCE_PERSISTENCE_CURRENT_VALUES_DATA = "persistence_current_values";

    /**
     * Null until getInstance succeeds, and null again after cleanupDBStorageInstance; it is
     * written only while sDbStorageLock is held.
     */
    private static DBStorage _dbStorageInstance = null;

    // The Object that guards the singleton DBStorage
    private static Object sDbStorageLock = new Object();

    /**
     * Starts false. blockAccess and unblockAccess set it, and getInstance also resets it to false
     * each time it creates a new instance.
     */
    private static boolean _accessToAllDatabasesIsBlocked;

    /**
     * Contract every table descriptor fulfils. getUniqueInsertTriggerStatement may return null, as
     * several implementations below do, so callers must check for null before running it.
     */
    public interface Table
    {
        public String getName();
        public String getCreateTableStatement();
        public String getSelectAllStatement();
        public List<String> getColumnNames();
        public String getUniqueInsertTriggerStatement();
    }

    /**
     * Each table descriptor is an inner (non-static) class, so it exists only as a field of a
     * DBStorage instance.
     */
    public Variables VariablesTable = new Variables();
    /**
     * Scoped name/value store whose trigger makes an insert behave like a replace keyed on scope,
     * namespace and name.
     */
    public class Variables implements Table
    {
    	private final static String TableName = "_variables";
    	
        public static final String Scope = "_scope";
        public static final String NameSpace = "_namespace";
        public static final String Name = "_name";
        public static final String Value = "_value";

        public String getName()
        {
        	return TableName;
        }
        
        public String getCreateTableStatement()
        {
            return "CREATE TABLE " + TableName + " (" + Scope + " TEXT, " + NameSpace + " TEXT, " + Name + " TEXT , " + Value + " TEXT)";
        }

        public String getSelectAllStatement()
        {
            return "SELECT * from " + TableName;
        }

        public List<String> getColumnNames()
        {
            List<String> columnNames = new ArrayList<String>(5);

            columnNames.add(Scope);
            columnNames.add(NameSpace);
            columnNames.add(Name);
            columnNames.add(Value);

            return columnNames;
        }

        /**
         * The trigger runs before each insert and deletes any row with the same scope, namespace
         * and name, while Value plays no part in the match. For example, inserting (app, ui,
         * color, red) and then (app, ui, color, blue) leaves one row holding blue.
         */
        public String getUniqueInsertTriggerStatement()
        {
            return "CREATE TRIGGER unique_variables_row BEFORE INSERT on " + TableName
                    + " BEGIN DELETE FROM " + TableName + " WHERE " + Scope + "=new." + Scope + " and " + NameSpace + "=new." + NameSpace
                    + " and " + Name + "=new." + Name
                    + "; END";
        }

    }
    
    public ApplicationPages ApplicationPagesTable = new ApplicationPages();
    /**
     * Stores one descriptor text per page id. No trigger is defined, so inserting the same id
     * twice keeps both rows.
     */
    public class ApplicationPages implements Table
    {
    	private final static String TableName = "_applicationpages";
    	
        public static final String Id = "_pageid";
        public static final String Descriptor = "_descriptor";

        public String getName()
        {
        	return TableName;
        }
        
        public String getCreateTableStatement()
        {
            return "CREATE TABLE " + TableName + " (" + Id + " TEXT, " + Descriptor + " TEXT)";
        }

        public String getSelectAllStatement()
        {
            return "SELECT * from " + TableName;
        }

        public List<String> getColumnNames()
        {
            List<String> columnNames = new ArrayList<>(2);

            columnNames.add(Id);
            columnNames.add(Descriptor);

            return columnNames;
        }

        /**
         * DatabaseUtils.sqlEscapeString wraps the value in single quotes and doubles any quote
         * inside it. For example, "home" yields ... WHERE _pageid='home'.
         */
        public String getSelectPageByIdStatement(String pageName) {
            return "SELECT * from " + TableName + " WHERE " + ApplicationPages.Id + "=" + DatabaseUtils.sqlEscapeString(pageName);
        }

        /**
         * Names both columns explicitly, so the result column order stays id then descriptor
         * whatever the table layout.
         */
        public String getSelectAllPagesStatement() {
            return "SELECT " + ApplicationPages.Id + "," + ApplicationPages.Descriptor + " from " + TableName;
        }

        public String getUniqueInsertTriggerStatement() {
            return null;
        }
    }
    
    public ApplicationDefinition ApplicationDefinitionTable = new ApplicationDefinition();

    /**
     * As an inner class it can only be created through a DBStorage instance.
     */
    public class ApplicationDefinition implements Table {
        private final static String TableName = "_applicationdefinitions";

        public static final String Id = "_id";
        public static final String GoAppDescriptor = "_goappdescriptor";
        public static final String EventDefinitions = "_eventdefinitions";
        public static final String EventData = "_eventdata";

        public String getName() {
            return TableName;
        }

        public String getCreateTableStatement() {
            return "CREATE TABLE " + TableName + " (" + Id + " TEXT, " + GoAppDescriptor + " TEXT, " + EventDefinitions + " TEXT, " + EventData + " TEXT)";
        }

        public String getSelectAllStatement() {
            return "SELECT * from " + TableName;
        }

        /**
         * The id is quoted and escaped with DatabaseUtils.sqlEscapeString, the same way as the
         * page lookup.
         */
        public String getSelectAppByIdStatement(String id) {
            return "SELECT * from " + TableName + " WHERE " + ApplicationDefinition.Id + "=" + DatabaseUtils.sqlEscapeString(id);
        }

        public List<String> getColumnNames() {
            List<String> columnNames = new ArrayList<String>(4);

            columnNames.add(Id);
            columnNames.add(GoAppDescriptor);
            columnNames.add(EventDefinitions);
            columnNames.add(EventData);

            return columnNames;
        }

        public String getUniqueInsertTriggerStatement() {
            return null;
        }

    }
        
    public IrisDetails IrisDetailsTable = new IrisDetails();
    /**
     * Single descriptive record about the installed package. Version and creation date are kept as
     * TEXT, so any comparison on them is textual, not numeric or chronological.
     */
    public class IrisDetails implements Table
    {
    	private final static String TableName = "_irisinfo";
    	
        public static final String Version = "_version";
        public static final String ClientVersion = "_clientversion";
        public static final String Type = "_iristype";
        public static final String Date = "_creationdate";
        public static final String User = "_createdbyuser";
        public static final String Level = "_irislevel";
        public static final String Target = "_target";
        public static final String Partner = "_partner";
        public static final String Update = "_updateflag";
        public static final String DefaultPage = "_defaultpage";

        public String getName()
        {
        	return TableName;
        }
        
        public String getCreateTableStatement()
        {
            return "CREATE TABLE " + TableName + " (" + Version + " TEXT, " + ClientVersion + " TEXT, " + Type + " TEXT, " + Date + " TEXT, " + User + " TEXT, " + Level + " TEXT, " + Target + " TEXT, " + Partner + " TEXT, " + Update + " TEXT, " + DefaultPage + " TEXT)";
        }

        public String getSelectAllStatement()
        {
            return "SELECT * from " + TableName;
        }

        public List<String> getColumnNames()
        {
            List<String> columnNames = new ArrayList<String>(10);

            columnNames.add(Version);
            columnNames.add(ClientVersion);
            columnNames.add(Type);
            columnNames.add(Date);
            columnNames.add(User);
            columnNames.add(Level);
            columnNames.add(Target);
            columnNames.add(Partner);
            columnNames.add(Update);
            columnNames.add(DefaultPage);

            return columnNames;
        }

        public String getUniqueInsertTriggerStatement()
        {
            return null;
        }
        
        /**
         * Has no WHERE clause, so it returns the default page of every row in the table; callers
         * that want one value have to pick a row themselves.
         */
        public String getDefaultPageStatement()
        {
            return "SELECT " + DefaultPage + " from " + TableName;
        }

    }
    
    public Localization LocalizationTable = new Localization();
    /**
     * Lists localization names per application id together with a default marker stored as TEXT.
     */
    public class Localization implements Table
    {
        private final static String TableName = "_localization";

        public static final String ID = "_id";
        public static final String NAME = "_name";
        public static final String IS_DEFAULT = "_isDefault";

        public String getName()
        {
        	return TableName;
        }
        
        public String getCreateTableStatement()
        {
            return "CREATE TABLE " + TableName + " (" + ID + " TEXT, " + NAME + " TEXT, " + IS_DEFAULT + " TEXT)";
        }

        public String getSelectAllStatement()
        {
            return "SELECT * from " + TableName;
        }

        public List<String> getColumnNames()
        {
            List<String> columnNames = new ArrayList<String>(3);

            columnNames.add(ID);
            columnNames.add(NAME);
            columnNames.add(IS_DEFAULT);
            return columnNames;
        }

        public String getUniqueInsertTriggerStatement()
        {
            return null;
        }

        /**
         * String.valueOf turns a null argument into the text "null", so a null id or name matches
         * only rows that literally hold "null" instead of throwing. For example, name O'Neil
         * becomes 'O''Neil'.
         */
        public String checkIfNameExistsForAppID(String appId, String name)
        {
            // Single quotes are doubled so the values stay inside their SQL literals
            return "SELECT * from " + TableName + " WHERE " + Localization.ID + " = '" + String.valueOf(appId).replace("'", "''")
                    + "' AND " + Localization.NAME + " = '" + String.valueOf(name).replace("'", "''") + "'";
        }

    }

    public VmDatabases VmDatabasesTable = new VmDatabases();
    /**
     * Holds one row per VM database name, with its version and a schema text.
     */
    public class VmDatabases implements Table
    {
    	private final static String TableName = "_vm_databases";
    	
        public static final String Name = "_dbname";
        public static final String Version = "_dbversion";
        public static final String Schema = "_schema";

        public String getName()
        {
        	return TableName;
        }
        
        public String getCreateTableStatement()
        {
            // Version is declared REAL, unlike the TEXT columns elsewhere, so stored versions
            // compare as numbers.
            return "CREATE TABLE " + TableName + " (" + Name + " TEXT, " + Version + " REAL, " + Schema + " TEXT)";
        }

        public String getSelectAllStatement()
        {
            return "SELECT * from " + TableName;
        }

        public List<String> getColumnNames()
        {
            List<String> columnNames = new ArrayList<String>(3);

            columnNames.add(Name);
            columnNames.add(Version);
            columnNames.add(Schema);

            return columnNames;
        }

        /**
         * The trigger deletes an existing row with the same database name before each insert, so
         * re-registering a database replaces its version and schema.
         */
        public String getUniqueInsertTriggerStatement()
        {
            return "CREATE TRIGGER unique_vm_database_table_row BEFORE INSERT on " + TableName
            		+ " BEGIN DELETE FROM " + TableName
            		+ " WHERE " + Name + "=new." + Name
            		+ "; END";
        }

        /**
         * The name is quote-doubled and placed inside the quotes of the format string. For
         * example, "notes" gives SELECT _dbversion from _vm_databases where _dbname='notes'.
         */
        public String getSelectDbVersionStatement(String dbName)
        {
            return String.format("SELECT %s from %s where %s='%s'", Version, TableName, Name, String.valueOf(dbName).replace("'", "''"));
        }

        public String getSelectDbShortSchema(String dbName)
        {
            return String.format("SELECT %s from %s where %s='%s'", Schema, TableName, Name, String.valueOf(dbName).replace("'", "''"));
        }
    }
    
    public VmDatabasesStartUpOperations VmDBStartUpOperationsTable = new VmDatabasesStartUpOperations();
    /**
     * Queue of SQL operations recorded for a VM database. Pending is 1 while an operation still
     * waits, and the type column holds one of the OperationType constants.
     */
    public class VmDatabasesStartUpOperations implements Table
    {
        private final static String TableName = "_vm_db_startup_operations";

        public static final String DBName = "_dbname";
        public static final String Id = "_id";
        public static final String Pending = "_pending";
        public static final String OperationType = "_operationtype";
        public static final String SQLStatement = "_sqlstatement";
        public static final String OperatesOnTable = "_operatesontable";

        public final static int OperationTypeUnknown = 0;
        public final static int OperationTypeCreateTable = 1;
        public final static int OperationTypeInsertData = 2;

        public String getName()
        {
            return TableName;
        }

        public String getCreateTableStatement()
        {
            // In SQLite an INTEGER PRIMARY KEY column aliases the rowid, so an insert that omits
            // _id gets the next id assigned automatically.
            return "CREATE TABLE " + TableName + " (" + DBName + " TEXT, " + Id + " INTEGER PRIMARY KEY, " + Pending + " INTEGER, " 
            		+ OperationType + " INTEGER, " + SQLStatement + " TEXT, " + OperatesOnTable + " TEXT )";
        }

        public String getSelectAllStatement()
        {
            return "SELECT * from " + TableName;
        }

        public List<String> getColumnNames()
        {
            List<String> columnNames = new ArrayList<String>(6);

            columnNames.add(DBName);
            columnNames.add(Id);
            columnNames.add(Pending);
            columnNames.add(OperationType);
            columnNames.add(SQLStatement);
            columnNames.add(OperatesOnTable);

            return columnNames;
        }

        /**
         * Matches only Pending exactly equal to 1, so any other value, including 0 or NULL, counts
         * as not pending.
         */
        public String getSelectPendingOperationsStatement(String dbName)
        {
            return String.format( "SELECT * from %s where %s='%s' and %s=1", TableName, DBName, String.valueOf(dbName).replace("'", "''"), Pending);
        }

        public String getUniqueInsertTriggerStatement()
        {
            return null;
        }
        
        /**
         * Returns only a WHERE clause (for example "_id=7"), meant as the whereClause argument of
         * update. Locale.ROOT keeps the digits ASCII, so the clause stays valid SQL under any
         * default locale.
         */
        public String getUpdatePendingOperationStatement(int operationId)
        {
            return String.format(Locale.ROOT, "%s=%d", Id, operationId);
        }
    }
    
    public VmDatabasesAccessControl VmDatabasesAccessControl = new VmDatabasesAccessControl();
    /**
     * Records a version per (database, table) pair.
     */
    public class VmDatabasesAccessControl implements Table
    {
        private final static String TableName = "_vm_databases_acl";

        public static final String DbName = "_dbname";
        public static final String DbTableName = "_dbtablename";
        public static final String Version = "_tableversion";

        public String getName()
        {
            return TableName;
        }

        public String getCreateTableStatement()
        {
            // Unlike the other tables, both the create statement and the trigger use IF NOT
            // EXISTS, so running them again on an existing database does not fail.
            return "CREATE TABLE IF NOT EXISTS " + TableName + " (" + DbName + " TEXT, " + DbTableName + " TEXT, " + Version + " TEXT)";
        }

        public String getSelectAllStatement()
        {
            return "SELECT * from " + TableName;
        }

        public List<String> getColumnNames()
        {
            List<String> columnNames = new ArrayList<String>(3);

            columnNames.add(DbName);
            columnNames.add(DbTableName);
            columnNames.add(Version);

            return columnNames;
        }

        public String getUniqueInsertTriggerStatement()
        {
            // The match uses both database name and table name, so one database can hold versions
            // for many tables but only one row per table.
            return "CREATE TRIGGER IF NOT EXISTS unique_vm_database_acl_table_row BEFORE INSERT on " + TableName
                        + " BEGIN DELETE FROM " + TableName
                        + " WHERE " + DbName + "=new." + DbName + " and " +DbTableName + "=new."+DbTableName
                        + "; END";
        }

        /**
         * Both values are quote-doubled. For example, ("notes", "items") gives ... where
         * _dbname='notes' and _dbtablename='items'.
         */
        public String getCheckTableVersionStatement(String dbname, String dbTargetTableName)
        {
            return String.format("SELECT %s from %s where %s='%s' and %s='%s'", Version, TableName, DbName, String.valueOf(dbname).replace("'", "''"),
                    DbTableName, String.valueOf(dbTargetTableName).replace("'", "''"));
        }
    }
    
    public Persistent PersistentTable = new Persistent();
    /**
     * Plain key/value table with no trigger or key, so repeated inserts of one key leave several
     * rows.
     */
    public class Persistent implements Table
    {
    	private final static String TableName = "_persistent";
    	
        public static final String Key = "_key";
        public static final String Value = "_value";

        public String getName()
        {
        	return TableName;
        }
        
        public String getCreateTableStatement()
        {
            return "CREATE TABLE " + TableName + " (" + Key + " TEXT, " + Value + " TEXT)";
        }

        public String getSelectAllStatement()
        {
            return "SELECT * from " + TableName;
        }

        public String getUniqueInsertTriggerStatement()
        {
            return null;
        }

        public List<String> getColumnNames()
        {
            List<String> columnNames = new ArrayList<String>(2);

            columnNames.add(Key);
            columnNames.add(Value);

            return columnNames;
        }

        /**
         * Uses the same quote doubling as the other lookups. Because keys may repeat, the query
         * can return more than one row.
         */
        public String getPersistentValueByKeyStatement(String key) {
            return "SELECT * from " + TableName + " WHERE " + Persistent.Key+ " = " + "'" + String.valueOf(key).replace("'", "''") + "'";
        }
    }

    /**
     * The operations below are left to the class that getInstance loads. The Table argument
     * carries the table name and the SQL strings defined above.
     */
    public abstract void createTable(Table table);

	public abstract void dropTable(Table table);

    public abstract ArrayList<ContentValues> selectAll(Table table);
    
    public abstract ArrayList<ContentValues> select(Table table, String selection, String[] selectionArgs);

    /**
     * Single-row insert. The batch overload below takes containers that name their table by string
     * instead of by Table object.
     */
    public abstract long insert(Table table, ContentValues values);
    
    /**
     * whereClause and whereArgs follow the usual Android pattern, and a clause such as the one
     * from getUpdatePendingOperationStatement fits here.
     */
    public abstract long update(Table table, ContentValues values, String whereClause, String[] whereArgs);
    
    public abstract long insert(ArrayList<BatchInsertDataContainer> batchInsertContainers);
    
    public abstract long update(ArrayList<BatchUpdateDataContainer> batchUpdateContainers);
    
    public abstract void emergencyDbPatch();
    
    public abstract void enableFips(boolean enable);
    
    public abstract boolean isFipsEnabled();
    
    public abstract boolean isFipsSupported();
    
    public abstract void close();
    
    /**
     * Only sets the static flag. The instance stays open and is not released.
     */
    public static void blockAccess()
    {
        _accessToAllDatabasesIsBlocked = true;
    }

    public static boolean isDbAccessBlocked()
    {
        return _accessToAllDatabasesIsBlocked;
    }

    public static void unblockAccess()
    {
        _accessToAllDatabasesIsBlocked = false;
    }

    /**
     * Reads the field without taking the lock and never creates an instance, so it returns null
     * before the first successful getInstance or after cleanup.
     */
    public static DBStorage peekAtInstance()
    {
        return _dbStorageInstance;
    }

    /**
     * Creates the instance on first use while holding the lock, so concurrent callers end up with
     * the same object.
     */
    public static DBStorage getInstance()
    {
        synchronized ( sDbStorageLock )
        {
            if ( _dbStorageInstance == null )
            {
                try
                {
                	// The implementation is loaded by name and built with the application context
                	String className = "gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorageImpl";
                	// The implementation must have a public constructor that takes a single
                	// Context, and it receives the global application context.
                	Class<?> DBStorageImplClass = Class.forName(className);
                	_dbStorageInstance = (DBStorage) DBStorageImplClass.getConstructor(Context.class).newInstance(new Object[] { GlobalApplicationContext.getGlobalApplicationContext() });
                    // A freshly created storage always starts unblocked, even if blockAccess was
                    // called before.
                    _accessToAllDatabasesIsBlocked = false;
                }
                catch (Exception ex)
                {
                    // Any failure, including a missing class or a constructor that throws, leaves
                    // the field null. The caller then gets null, and the next call tries again.
                    if ( CompilationConfiguration.isLoggingEnabled( ) )
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Read after leaving the lock, so a concurrent cleanup can make this value already closed
        // or out of date.
        return _dbStorageInstance;
    }

    /**
     * close runs under the same lock as creation, and the field is cleared afterwards, so the next
     * getInstance builds and unblocks a new instance.
     */
    public static void cleanupDBStorageInstance()
    {
        synchronized ( sDbStorageLock )
        {
            if ( _dbStorageInstance != null )
            {
                _dbStorageInstance.close( );
                _dbStorageInstance = null;
            }
        }
    }
    
    /**
     * Pairs a table name with one row of values for the batch insert overload. The constructor
     * keeps the given ContentValues reference, so later changes to that object show through
     * getValues.
     */
    public static class BatchInsertDataContainer
    {
        private String _tableName;
        private ContentValues _values;

        public BatchInsertDataContainer(String tableName, ContentValues values)
        {
            _tableName = tableName;
            _values = values;
        }

        public String getTableName()
        {
            return _tableName;
        }

        public ContentValues getValues()
        {
            return _values;
        }
    }

    /**
     * Carries everything one update needs for the batch update overload. The values and whereArgs
     * array are stored as passed, not copied, and whereArgs should match the placeholders in
     * whereClause.
     */
    public static class BatchUpdateDataContainer
    {
        private String _tableName;
        private ContentValues _values;
        private String _whereClause;
        private String[] _whereArgs;

        public BatchUpdateDataContainer( final String tableName, final ContentValues values, final String whereClause, final String[] whereArgs )
        {
            _tableName = tableName;
            _values = values;
            _whereClause = whereClause;
            _whereArgs = whereArgs;
        }

        public String getTableName()
        {
            return _tableName;
        }

        public ContentValues getValues()
        {
            return _values;
        }

        public String getWhereClause()
        {
            return _whereClause;
        }

        public String[] getWhereArgs()
        {
            return _whereArgs;
        }
    }
}
