/*
 * Turns an iris JSON descriptor into rows in local storage and into app settings. parse reads the
 * "iris" object and handles its parts in a fixed order: the descriptor's own details, then the
 * runonce databases and commands with the bundled custom database description and the persistence
 * items, then init, then the app's goapps and pages. Each part builds ContentValues rows and hands
 * them to DBStorage, mostly as one batch per part. Parts that catch their own failures record them
 * in _sectionError, which parse throws before the iris version is saved. When the build's progress
 * setting is not NONE, broadcasts report the descriptor length at start and the serialized size of
 * each database, command, init section and page as it is handled.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.iris;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine.V2ApplcationInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.storage.VMDatabaseStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage.BatchInsertDataContainer;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStoreDataWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.vmutils.VMDBColumn;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.vmutils.VMDBEntity;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.vmutils.VMDBException;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.vmutils.VMDBPendingCommand;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.vmutils.VMDBTable;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.utils.ProgressBarView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class IrisParser {
	/**
	 * Used only by readDBDescriptionFromFile to open the raw resource that holds the custom
	 * database description.
	 */
	private Context _context;
	
	/**
	 * @param context
	 * Context used to read the raw resources
	 */
	public IrisParser(Context context) {
		 _context = context;
		 // Progress events are sent for descriptor content unless createCustomDataBases has
		 // temporarily switched them off.
		 _ignoreProgress = false;
	}
	
	
	/**
	 * Top-level keys: the descriptor must sit under "iris", and the other three are optional
	 * sections inside it.
	 */
	private static final String IRIS				      		 = "iris";
	private static final String RUNONCE 					 	 = "runonce";	  
    private static final String INIT 							 = "init";
    private static final String APP 							 = "app";
	  
	/**
	 * Keys of the iris node itself; parseIrisNode copies each one that is present into its own
	 * column of the details row.
	 */
	private static final String IRIS_CLIENT_VERSION     		 = "clientversion";
    private static final String IRIS_VERSION            		 = "version";
    private static final String IRIS_TYPE               		 = "type";
    private static final String IRIS_DATE               		 = "date";
    private static final String IRIS_USER               		 = "user";
    private static final String IRIS_LEVEL              		 = "level";
    private static final String IRIS_TARGET             		 = "target";
    private static final String IRIS_PARTNER            		 = "partner";
    private static final String IRIS_UPDATE             		 = "update";
    private static final String IRIS_DEFAULTPAGE 		 = "defaultpage";
    
    /**
     * Shares the string "version" with IRIS_VERSION but is read from the runonce "databases"
     * object, not from the iris node.
     */
    private static final String DATABASE_VERSION                 = "version";
    private static final String A_DATABASE                       = "database";
    private static final String DATABASE_NAME                    = "name";
    private static final String DATABASE_TABLES                  = "dbtable";

    private static final String DATABASE_TABLE_NAME              = "name";
    private static final String DATABASE_TABLE_VERSION           = "v2"; //if it equals '1', it is of version2, else it is of types 1

    
    private static final String DATABASE_TABLE_COLUMNS               = "dbcol";
    private static final String DATABASE_TABLE_COLUMN_NAME           = "name";
    private static final String DATABASE_TABLE_COLUMN_TYPE           = "type";
    /**
     * Column type tokens, matched without regard to case in translateVMDBType.
     */
    private static final String DATABASE_TABLE_COLUMN_TYPE_NUMERIC   = "num";
    private static final String DATABASE_TABLE_COLUMN_TYPE_FLOAT     = "float";
    private static final String DATABASE_TABLE_COLUMN_TYPE_TEXT      = "text";
    private static final String DATABASE_TABLE_COLUMN_TYPE_BOOLEAN   = "bool";
    private static final String DATABASE_TABLE_COLUMN_TYPE_BLOB      = "blob";
    private static final String DATABASE_TABLE_COLUMN_TYPE_DATETIME  = "datetime";

    
    /**
     * Optional per-column attributes read by parseRunOnceDbTable; "unique" acts by its presence
     * alone.
     */
    private static final String DATABASE_TABLE_COLUMN_AUTOINCREMENT  = "autoincrement";
    private static final String DATABASE_TABLE_COLUMN_LENGTH         = "length";
    private static final String DATABASE_TABLE_COLUMN_DEFAULT_VALUE  = "default";
    private static final String DATABASE_TABLE_COLUMN_UNIQUE         = "unique";
    private static final String COMPONENTS 						 = "components";
    private static final String SKINS 							 = "skins";
    private static final String LOCALIZATION 							 = "localization";
    private static final String PERSISTENCE								 = "persistence";
    private static final String SERVICES								 = "services";
    
	/**
	 * Keys inside the localization section; parseLocalization reads the app entries through APP,
	 * which has the same value as LOCAL_APP.
	 */
	private static final String LOCAL_APP 							 = "app";
	private static final String LOCAL_ID 							 = "id";
	private static final String LOCAL_LOCALE 							 = "locale";
	private static final String LOCAL_NAME 							 = "name";
	private static final String LOCAL_DEFAULT 							 = "default";
	
	private static final String PERSISTENCE_ITEM 							= "item";
	private static final String PERSISTENCE_ITEM_KEY 							= "key";
	/**
	 * Key under which the text of a persistence item, and of a goapp's event data, is found.
	 */
	private static final String PERSISTENCE_ITEM_DATA 							= "#cdata-section";
	
    private static final String APP_PAGE 							 = "page";
    private static final String PAGE_ID 							 = "id";
    /**
     * Keys of the app section: pages, V2 applications and the event data of those applications.
     */
    private static final String APP_GOAPP 							 = "goapp";
    private static final String GOAPP_EVENTDEFINITIONS 				 = "eventdefinitions";
    private static final String GOAPP_EVENTDATA 					 = "eventdata";
                
    /**
     * Keys of the runonce databases section and of each database command inside it.
     */
    private static final String RUNONCE_DATABASES                    = "databases";
    private static final String RUNONCE_DBCOMMANDS                   = "dbcommands";
    private static final String RUNONCE_A_DBCOMMAND                  = "dbcommand";
    private static final String DBCOMMAND_TYPE                       = "type";
    private static final String DBCOMMAND_DB                         = "db";
    private static final String DBCOMMAND_DBDATA                     = "dbdata";//insert op data
    /**
     * Same string as DATABASE_TABLES, but read from a command object, where it names the command's
     * target table.
     */
    private static final String DBCOMMAND_TABLE                      = "dbtable";  //insert op target table
    private static final String DBCOMMAND_TYPE_INSERT                = "insert";
    
    
    /**
     * True only while createCustomDataBases runs; parseRunOnceDb and parseDbCommand then skip
     * their progress events, so the bundled custom description adds nothing to the progress count.
     */
    private boolean _ignoreProgress;

    /**
     * Set when a section that handles its own exceptions fails to store its data. parse throws it
     * before the iris version is written.
     */
    private JSONException _sectionError;

    /**
     * Parse the IRIS descriptor
     * @param iris
     * @throws JSONException
     * @throws VMDBException
     * 
     */
    public void parse(String iris) throws JSONException, VMDBException {
        if (null != iris && 0 == iris.length()){
        }
        
        // Publish an Iris Process Start Broadcast Event, indicating the size of Iris
          if (CompilationConfiguration.getInstance().useCirculoProgressOnconfiguration() != ProgressBarView.NONE) {
        sendIrisProcessStartEvent(iris.length());
          }
        
        // Throws JSONException when the text is not a JSON object.
        JSONObject irisRootObj = new JSONObject(iris);
        if (false == irisRootObj.has(IRIS)) {
        }
        // getJSONObject throws when "iris" is missing or is not an object, so nothing below runs
        // for such input.
        JSONObject irisObj = irisRootObj.getJSONObject(IRIS);
        // Cleared on every call so a failure recorded by an earlier parse cannot abort this one.
        _sectionError = null;

        // The details row is inserted before any section, and the version it returns is held until
        // every section has run.
        String irisVersion = parseIrisNode(irisObj);
        //Iris Runonce
        if (true == irisObj.has(RUNONCE)) {
            // Runonce goes first so its databases, startup operations and persistence rows are
            // queued before init and app are read.
            parseRunOnce(irisObj.getJSONObject(RUNONCE));
        }
      
     //Iris init
        
        if (true == irisObj.has(INIT)) {
            // Init exceptions are not caught by parseInit, so a failing localization block
            // propagates out of parse here.
            parseInit(irisObj.getJSONObject(INIT));
        }
        

        // Iris app
        if (true == irisObj.has(APP)) {
            // parseApplication catches its own JSON errors and leaves them in _sectionError rather
            // than throwing.
            parseApplication(irisObj.getJSONObject(APP));
        }

        // Throwing here means the version is neither written to preferences nor to SessionData,
        // although rows inserted by earlier sections stay in storage.
        if (null != _sectionError) {
            throw _sectionError;
        }
        
        // The version goes to the private "AppData" preferences under the key "irisversion".
        final SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(
                GlobalApplicationContext.getGlobalApplicationContext(),
                "AppData",
                Context.MODE_PRIVATE);

        final SharedPreferences.Editor settingsEditor = appPreferences.edit();
        settingsEditor.putString("irisversion", irisVersion);
        // commit writes synchronously, so the stored version is in place before the session and
        // the closing steps below.
        settingsEditor.commit();
        // The in-memory session gets the same value that was just stored.
        SessionData.getInstance().setIrisVersion(irisVersion);
         

            // Publish an Iris Process finished Broadcast Event
            if (CompilationConfiguration.getInstance().useCirculoProgressOnconfiguration() != ProgressBarView.NONE) {
            // The finished event goes out before the variables are saved and the databases are
            // closed.
            sendIrisProcessFinishedEvent();
            }
          // Blocks this thread for about two seconds while the store worker is started.
          saveVariablesToDB();
        // A fresh VMDatabaseStorage is created only to close the databases once parsing and the
        // store step are done.
        VMDatabaseStorage vmDBStorage = new VMDatabaseStorage();
        vmDBStorage.closeDatabases();
      } 

  /**
   * Starts a DBStoreDataWorker with an empty argument array, then sleeps two seconds before
   * returning to parse, which closes the databases next.
   */
  private void saveVariablesToDB() {
    DBStoreDataWorker dbStoreDataWorker= new DBStoreDataWorker();
     dbStoreDataWorker.execute(new Integer[0]);
     
     //Sleep for 2sec
     try {
       Thread.sleep(2000);
       } catch (InterruptedException e) {
       // An interrupt only cuts the wait short; it is printed and parse continues.
       e.printStackTrace();
       }
  }

    /**
     * Parses the IRIS section and stores data in local DB
     * @param irisObj IRIS JSON section. Must not be NULL
     * @return the iris version, or an empty string if none is given
     * @throws JSONException
     */
    private String parseIrisNode(JSONObject irisObj) throws JSONException {
      // Every key that is present becomes one column of a single row; absent keys are left out of
      // the row, e.g. a node with only version "5" and type "full" yields {_version: "5",
      // _iristype: "full"}.
      DBStorage dbStorage = DBStorage.getInstance();
      
      ContentValues rowData = new ContentValues();
      
      // Stays empty when the node has no "version", and that empty string is what parse later
      // stores as the iris version.
      String irisVersion ="";
      if (irisObj.has(IRIS_VERSION) == true) {
        irisVersion = irisObj.getString(IRIS_VERSION);
        rowData.put("_version", irisVersion);
      }
        
      if (irisObj.has(IRIS_CLIENT_VERSION) == true) {
        String clientVersion = irisObj.getString(IRIS_CLIENT_VERSION);
        rowData.put("_clientversion", clientVersion);
      }
      
      if (irisObj.has(IRIS_TYPE) == true) {
        String irisType = irisObj.getString(IRIS_TYPE);
        rowData.put("_iristype", irisType);
      }
      
      if (irisObj.has(IRIS_DATE) == true) {
        String irisDate = irisObj.getString(IRIS_DATE);
        rowData.put("_creationdate", irisDate);
      }
      
      if (irisObj.has(IRIS_USER) == true) {
        String user = irisObj.getString(IRIS_USER);
        rowData.put("_createdbyuser", user);
      }
      
      if (irisObj.has(IRIS_LEVEL) == true) {
        String level = irisObj.getString(IRIS_LEVEL);
        rowData.put("_irislevel", level);
      }
      
      if (irisObj.has(IRIS_TARGET) == true) {
        String target = irisObj.getString(IRIS_TARGET);
        rowData.put("_target", target);
      }
      
      if (irisObj.has(IRIS_PARTNER) == true) {
        String partner = irisObj.getString(IRIS_PARTNER);
        rowData.put("_partner", partner);
      }
      
      if (irisObj.has(IRIS_UPDATE) == true) {
        String update = irisObj.getString(IRIS_UPDATE);
        rowData.put("_updateflag", update);
      }
      
      
      if (irisObj.has(IRIS_DEFAULTPAGE) == true) {
        String defaultPage = irisObj.getString(IRIS_DEFAULTPAGE);
        rowData.put("_defaultpage", defaultPage);
      }
      // One details row is inserted per parse call.
      dbStorage.insert(dbStorage.IrisDetailsTable, rowData);
      
      return irisVersion;
    }
    
    /**
     * Run once section Parse
     * @param runOnceObj RUNONCE JSON section
     * @throws JSONException 
     * @throws VMDBException 
     */  
    private void parseRunOnce(JSONObject runOnceObj) throws JSONException, VMDBException
    {
        // Only a JSON object is accepted here; getJSONObject throws for any other value.
        if(true == runOnceObj.has(RUNONCE_DATABASES) )
        {
            parseRunOnceDatabases(runOnceObj.getJSONObject(RUNONCE_DATABASES));
        }        
        // The bundled custom databases are parsed even when the descriptor has no databases
        // section, and always after the descriptor's own databases.
        createCustomDataBases();
        
        // Persistence is read only when its value is a JSON object; any other value is skipped
        // without error.
        if(true == runOnceObj.has(PERSISTENCE) && (null != runOnceObj.optJSONObject(PERSISTENCE))){
          parsePersistence(runOnceObj.getJSONObject(PERSISTENCE));
        }
        
      }
    
    /**
     * Run once databases section Parse
     * @param runOnceDatabaseRootObj Iris descriptor RUNONCE DATABASES JSON section
     * @throws JSONException 
     * @throws VMDBException 
     */  
    private void parseRunOnceDatabases(JSONObject runOnceDatabaseRootObj) throws JSONException, VMDBException
    {
      // read version
      String dbVersion = "0";
      // One version string applies to every database in this section; without the key each gets
      // "0".
      if (runOnceDatabaseRootObj.has(DATABASE_VERSION) == true) {
        dbVersion = runOnceDatabaseRootObj.getString(DATABASE_VERSION);
      }
      
      // "database" may be an array of databases or one database object.
      if (runOnceDatabaseRootObj.has(A_DATABASE) == true) {
        //one or more databases
        if(null != runOnceDatabaseRootObj.optJSONArray(A_DATABASE)) {
          // Each array entry must be an object, or getJSONObject throws and later databases are
          // not read.
          JSONArray dataBasesArray = runOnceDatabaseRootObj.getJSONArray(A_DATABASE);
          for (int dbIndex = 0; dbIndex < dataBasesArray.length(); dbIndex++) {
          
      parseRunOnceDb(dbVersion, dataBasesArray.getJSONObject(dbIndex));
          }
        } else {
          //it must be one database
          parseRunOnceDb(dbVersion, runOnceDatabaseRootObj.getJSONObject(A_DATABASE));
        }
      }
      
      // Commands are queued after all databases of this section, so their startup rows follow the
      // table creation rows.
      if(runOnceDatabaseRootObj.has(RUNONCE_DBCOMMANDS)) {
        parseRunOnceDbCommands(runOnceDatabaseRootObj.getJSONObject(RUNONCE_DBCOMMANDS));
      }
    }
    
    
    /**
     * Queues one (_key, _value) row per persistence item into PersistentTable and rewrites the
     * "persistence_current_values" preferences. Any exception is caught, logged and stored in
     * _sectionError instead of being thrown.
     */
    private void parsePersistence(JSONObject persistenceObj){
      
      try{
        ArrayList<BatchInsertDataContainer> insertStatements=
          new ArrayList<BatchInsertDataContainer>();
        DBStorage dbStorage = DBStorage.getInstance();
        
        // opt gives the raw value: an object for one item, an array for several, or null when
        // there is none, in which case nothing is written.
        Object itemObj =persistenceObj.opt(PERSISTENCE_ITEM);
        if (itemObj != null) {
          // Holds the current values of persistent variables, keyed by the same keys as the items.
          final SharedPreferences appParamPreferences =
              DataToolProvider.getSharedPreferences(
              gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext.getGlobalApplicationContext(),
              "persistence_current_values",
              Context.MODE_PRIVATE);

          SharedPreferences.Editor editor = appParamPreferences.edit();
         
          // A single item must have both "key" and "#cdata-section", or getString throws into the
          // catch below.
          if(itemObj instanceof JSONObject){
             JSONObject itemJObj = (JSONObject) itemObj;
             String persistentVariableKey= itemJObj.getString(PERSISTENCE_ITEM_KEY);
             String persistentVariableValue =itemJObj.getString(PERSISTENCE_ITEM_DATA);
             ContentValues rowData = new ContentValues();
              rowData.put("_key", persistentVariableKey);
              rowData.put("_value", persistentVariableValue);
            insertStatements.add(
                new BatchInsertDataContainer(dbStorage.PersistentTable.getName(),
                                             rowData));

              // Only keys already stored are put back, with their old value.
              if (appParamPreferences.contains(persistentVariableKey))
              {
                String persistentChangedOldValue =
                appParamPreferences.getString(persistentVariableKey, "");
                editor.putString(persistentVariableKey, persistentChangedOldValue);
              }
              
          } else if(itemObj instanceof JSONArray){
            
            JSONArray itemJArray = (JSONArray)itemObj;
            // Each entry must be an object with both keys; a failure mid-array stops the loop
            // before any row is inserted.
            for (int dbIndex = 0; dbIndex < itemJArray.length(); dbIndex++) {
              JSONObject itemJObj = itemJArray.getJSONObject(dbIndex);
              String persistentVariableKey= itemJObj.getString(PERSISTENCE_ITEM_KEY);
              String persistentVariableValue =itemJObj.getString(PERSISTENCE_ITEM_DATA);
              ContentValues rowData = new ContentValues();
              rowData.put("_key", persistentVariableKey);
              rowData.put("_value", persistentVariableValue);
            insertStatements.add(
                new BatchInsertDataContainer(dbStorage.PersistentTable.getName(),
                                             rowData));
          
              if (appParamPreferences.contains(persistentVariableKey))
              {
                String persistentChangedOldValue =appParamPreferences.getString(persistentVariableKey, "");
                editor.putString(persistentVariableKey, persistentChangedOldValue);
          
              }
            }
          }
          
          
         
          // All item rows go in one batch, after every item has been read.
          dbStorage.insert(insertStatements);
          insertStatements.clear();
          // With SharedPreferences the clear is applied first on commit, whatever the call order,
          // so only the values put back above survive: stored {a:"x", b:"y"} and items a and c
          // leave {a:"x"}.
          editor.clear();
          editor.commit();
        }
      }catch (Exception e){
        if (CompilationConfiguration.isDebugBuild()) {
          e.printStackTrace();
        }
         Timber.d("Parsing persistense error, message -> " + e.getMessage());
         // Recorded so that parse throws after the remaining sections and does not save the iris
         // version.
         _sectionError = new JSONException("Persistence section not stored: " + e.getMessage());
      }
      
    }

    
    /**
     * Builds one database entity from its name and the shared version, adds its tables and queues
     * its creation rows; "name" is required.
     */
    private void parseRunOnceDb(String dbVersion, JSONObject runOnceDatabase) throws JSONException, VMDBException {
     
      String dbName = runOnceDatabase.getString(DATABASE_NAME); 
      VMDBEntity dbEntity = new VMDBEntity(dbName, dbVersion);
      
      // "dbtable" may be an array of tables or one table object; with neither, the database is
      // registered with no tables.
      if (null != runOnceDatabase.optJSONArray(DATABASE_TABLES)) {
        //there are several tables
        JSONArray dbTables =  runOnceDatabase.getJSONArray(DATABASE_TABLES);
        for (int tableIndex = 0; tableIndex < dbTables.length(); tableIndex++){
          dbEntity.addTable(parseRunOnceDbTable(dbTables.getJSONObject(tableIndex)));
        }
      } else if (null != runOnceDatabase.optJSONObject(DATABASE_TABLES)) {
        JSONObject dbTable = runOnceDatabase.getJSONObject(DATABASE_TABLES);
        dbEntity.addTable(parseRunOnceDbTable(dbTable));
      }
      // Creation rows for this database are inserted before the progress event and before the next
      // database is read.
      addVMDbCreateScript (dbEntity);
      
           // Publish an Iris Process Progress Broadcast Event, indicating the size of Runonce db
      if (CompilationConfiguration.getInstance().useCirculoProgressOnconfiguration() != ProgressBarView.NONE
          && false == _ignoreProgress) {
                // Progress is measured by the serialized length of this database's JSON, which is
                // compared against the descriptor length sent at start.
                sendIrisProcessProgressEvent(runOnceDatabase.toString().length());
            }
    }   
    
    /**
     * Inserts, as one batch, a VmDatabasesTable row for the database plus, for each table, a
     * pending create operation and an access-control row.
     */
    private void addVMDbCreateScript(VMDBEntity dbEntity) throws VMDBException{
      
      DBStorage dbStorage = DBStorage.getInstance();
      
      ArrayList<BatchInsertDataContainer> insertStatements =
        new ArrayList<BatchInsertDataContainer>();
     
      // The schema column holds the entity's short schema description alongside its name and
      // version.
      ContentValues newVMdbRow = new ContentValues();
      newVMdbRow.put("_dbname", dbEntity.getName());
      newVMdbRow.put("_dbversion", dbEntity.getVersion());
      newVMdbRow.put("_schema", dbEntity.getShortSchemaDescription());
      
      insertStatements.add(
      new BatchInsertDataContainer(dbStorage.VmDatabasesTable.getName(),newVMdbRow));
      
      for (VMDBTable table : dbEntity.getTables()) {
        ContentValues newVMdbTablePendingOpertionRow = new ContentValues();
        newVMdbTablePendingOpertionRow.put("_dbname",     dbEntity.getName());
        // Marks the row as pending, with operation type 1 for a create; commands use 2 for insert
        // and 0 otherwise.
        newVMdbTablePendingOpertionRow.put("_pending",    "1"); //Pending Creation
        newVMdbTablePendingOpertionRow.put("_operationtype",  1);   //Operation Type - Create
        // The statement comes from the table's own column definitions built in
        // parseRunOnceDbTable.
        newVMdbTablePendingOpertionRow.put("_sqlstatement",   table.getCreateSQLStatement()); 
        newVMdbTablePendingOpertionRow.put("_operatesontable",   table.getName());
        
        insertStatements.add(new BatchInsertDataContainer(dbStorage.VmDBStartUpOperationsTable.getName(),newVMdbTablePendingOpertionRow));
        
        ContentValues newVMdbAclRow = new ContentValues();
        newVMdbAclRow.put("_dbname", dbEntity.getName());
                  
                  /**
                    Strip the enclosing square brackets from the table name, if any.
                    **/
                      
                  if (null != table.getName() && table.getName().startsWith("[") && table.getName().endsWith("]") )
                {
                    String correctedTableName = table.getName();
                      // The access-control row keeps the bare name, e.g. "[Orders]" is stored as
                      // "Orders", while the create row keeps the bracketed name.
                      correctedTableName  = correctedTableName.substring(1, correctedTableName.length() - 1);
                      newVMdbAclRow.put("_dbtablename", correctedTableName);
                }
           else
           {
                      newVMdbAclRow.put("_dbtablename", table.getName());
           }

        // Carries the "1" or "2" chosen from the v2 flag, or the table's default when the flag was
        // absent.
        newVMdbAclRow.put("_tableversion", table.getTableVersion());
        
        insertStatements.add(new BatchInsertDataContainer(dbStorage.VmDatabasesAccessControl.getName(),newVMdbAclRow));
      }
      
      // The batch is inserted only after every table has been added, so a failure before this line
      // stores none of this database's rows.
      dbStorage.insert(insertStatements);
      
      insertStatements.clear();
      
    }
    
    /**
     * Builds a table from its required "name" and its columns; each column needs "name" and
     * "type", or getString throws.
     */
    private VMDBTable parseRunOnceDbTable(JSONObject dbTableObj) throws JSONException {
      
      String dbTableName =dbTableObj.getString(DATABASE_TABLE_NAME);
      VMDBTable vmDbTable = new VMDBTable(dbTableName);
        
      if ((true ==dbTableObj.has(DATABASE_TABLE_VERSION))  && (false == dbTableObj.isNull(DATABASE_TABLE_VERSION)))
      {
            // A present, non-null flag equal to "1" in any case gives version "2"; any other value
            // gives "1".
            vmDbTable.setTableVersion((StringUtils.equalsIgnoreCase(dbTableObj.getString(DATABASE_TABLE_VERSION), "1"))? "2" : "1");
      }
      // "dbcol" may be an array of columns or one column object; with neither, the table has no
      // columns.
      if (null != dbTableObj.optJSONArray(DATABASE_TABLE_COLUMNS)) {
        JSONArray tableColumns = dbTableObj.getJSONArray(DATABASE_TABLE_COLUMNS);
        
        for(int dbColumnIndex = 0; dbColumnIndex < tableColumns.length(); dbColumnIndex++) {
          JSONObject column = tableColumns.getJSONObject(dbColumnIndex);
          String name = column.getString(DATABASE_TABLE_COLUMN_NAME);
          
          //Type
          String type = column.getString(DATABASE_TABLE_COLUMN_TYPE);
          // Unknown type tokens fall back to Text.
          VMDBColumn.ColumnType ctype = translateVMDBType(type);
          
          VMDBColumn vmDbColumn = new VMDBColumn(name, ctype);
          
          //Auto Increment
          if (column.has(DATABASE_TABLE_COLUMN_AUTOINCREMENT) == true) {
            // Only "1", in any case, turns auto increment on; any other value turns it off.
            vmDbColumn.setAutoIncrement(column.getString(DATABASE_TABLE_COLUMN_AUTOINCREMENT).equalsIgnoreCase("1"));
          }
          
          if(column.has(DATABASE_TABLE_COLUMN_UNIQUE) == true) {
            // The key's presence alone adds the unique constraint, whatever its value.
            vmDbTable.addConstraintUnique(name);
          }
          
          //Column length
          if (column.has(DATABASE_TABLE_COLUMN_LENGTH) == true) {
            try {
              // A length that is not an integer is ignored, leaving the column's default size.
              vmDbColumn.setSize(Integer.parseInt(column.getString(DATABASE_TABLE_COLUMN_LENGTH)));
            } catch(NumberFormatException e) {
              
            }
          }
          
          //Default value
          if (column.has(DATABASE_TABLE_COLUMN_DEFAULT_VALUE) == true) {
            // The default value is kept as the raw string from the descriptor.
            vmDbColumn.setDefaultValue(column.getString(DATABASE_TABLE_COLUMN_DEFAULT_VALUE));
          }
          
          vmDbTable.addColumn(vmDbColumn);
        }
        
      }
      else if (null != dbTableObj.optJSONObject(DATABASE_TABLE_COLUMNS)) {
        
        // Same steps as for each array entry above, for a table with one column.
        JSONObject column = dbTableObj.getJSONObject(DATABASE_TABLE_COLUMNS);
        
          String name = column.getString(DATABASE_TABLE_COLUMN_NAME);
          
          //Type
          String type = column.getString(DATABASE_TABLE_COLUMN_TYPE);
          VMDBColumn.ColumnType ctype = translateVMDBType(type);
          
          VMDBColumn vmDbColumn = new VMDBColumn(name, ctype);
          
          //Auto Increment
          if (column.has(DATABASE_TABLE_COLUMN_AUTOINCREMENT) == true) {
            vmDbColumn.setAutoIncrement(column.getString(DATABASE_TABLE_COLUMN_AUTOINCREMENT).equalsIgnoreCase("1"));
          }
          
          if(column.has(DATABASE_TABLE_COLUMN_UNIQUE) == true) {
            vmDbTable.addConstraintUnique(name);
          }
          
          //Column length
          if (column.has(DATABASE_TABLE_COLUMN_LENGTH) == true) {
            try {
              vmDbColumn.setSize(Integer.parseInt(column.getString(DATABASE_TABLE_COLUMN_LENGTH)));
            } catch(NumberFormatException e) {
              
            }
          }
          
          //Default value
          if (column.has(DATABASE_TABLE_COLUMN_DEFAULT_VALUE) == true) {
            vmDbColumn.setDefaultValue(column.getString(DATABASE_TABLE_COLUMN_DEFAULT_VALUE));
          }
          
          vmDbTable.addColumn(vmDbColumn);
        
      }
        
      return vmDbTable;
    }
    
    /**
     * Case-insensitive match, e.g. "NUM" gives Number while "integer" gives Text.
     */
    private VMDBColumn.ColumnType translateVMDBType(String type) {
      VMDBColumn.ColumnType ctype = VMDBColumn.ColumnType.Text;
      
      if (type.equalsIgnoreCase(DATABASE_TABLE_COLUMN_TYPE_NUMERIC)) {
        ctype = VMDBColumn.ColumnType.Number;
      } else if (type.equalsIgnoreCase(DATABASE_TABLE_COLUMN_TYPE_FLOAT)) {
        ctype = VMDBColumn.ColumnType.Float;
      } else if (type.equalsIgnoreCase(DATABASE_TABLE_COLUMN_TYPE_TEXT)) {
        ctype = VMDBColumn.ColumnType.Text;
      } else if (type.equalsIgnoreCase(DATABASE_TABLE_COLUMN_TYPE_BOOLEAN)) {
        ctype = VMDBColumn.ColumnType.Boolean;
      } else if (type.equalsIgnoreCase(DATABASE_TABLE_COLUMN_TYPE_BLOB)) {
        ctype = VMDBColumn.ColumnType.Blob;
      } else if (type.equalsIgnoreCase(DATABASE_TABLE_COLUMN_TYPE_DATETIME)) {
        ctype = VMDBColumn.ColumnType.DateTime;
      }
      
      return ctype;
    }
    
    /**
     * Parses the bundled custom database description with progress events switched off, as a
     * runonce databases section with its own version, databases and commands.
     */
    public void createCustomDataBases() throws JSONException, VMDBException {
      _ignoreProgress = true;
        // The resource must hold the same shape as the runonce "databases" object.
        JSONObject runOnceDatabaseRootObj = readDBDescriptionFromFile(R.raw.customdatabases);
        parseRunOnceDatabases(runOnceDatabaseRootObj);
      _ignoreProgress = false;
    }
    
    /**
     * rawResourceId must be the id of a raw resource containing one JSON object.
     */
    private JSONObject readDBDescriptionFromFile(int rawResourceId) throws JSONException {
        // Reads the whole raw resource into memory one byte at a time and parses it as a JSON
        // object.
        InputStream is = _context.getResources().openRawResource(rawResourceId);
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        int i;
        try {
            // A read error is swallowed, so whatever was read so far is handed to the JSON parser,
            // which then throws for incomplete text.
            i = is.read();
            while (i != -1) {
                bs.write(i);
                i = is.read();
            }
            is.close();
            
        }catch(Exception ex) {
            
        }

        // ByteArrayOutputStream.toString decodes with the platform default charset.
        return new JSONObject(bs.toString());
    }
        


    
    /**
     * Queues startup rows for "dbcommand", which may be an array of commands or one command
     * object; without the key nothing happens.
     */
    private void parseRunOnceDbCommands(JSONObject dbCommandsSection) throws JSONException {
      
      if(true == dbCommandsSection.has(RUNONCE_A_DBCOMMAND)) {
        ArrayList<VMDBPendingCommand> pendingCmds = new ArrayList<VMDBPendingCommand>();
        
        if(null != dbCommandsSection.optJSONArray(RUNONCE_A_DBCOMMAND)) {
          JSONArray dbCommandsArray = dbCommandsSection.getJSONArray(RUNONCE_A_DBCOMMAND);
          for (int cmdIndex = 0; cmdIndex < dbCommandsArray.length(); cmdIndex++) {
            // Every command is parsed before any row is inserted, so a bad entry stops the whole
            // batch.
            pendingCmds.add(parseDbCommand(dbCommandsArray.getJSONObject(cmdIndex)));
          }
          
          // An empty array still reaches here and inserts an empty batch.
          addVMDbCommandsScript(pendingCmds);
          
        } else if (null != dbCommandsSection.optJSONObject(RUNONCE_A_DBCOMMAND)) {
          //One single cmd
         
          pendingCmds.add(parseDbCommand(dbCommandsSection.getJSONObject(RUNONCE_A_DBCOMMAND)));
          addVMDbCommandsScript(pendingCmds);
        }
      }
    }

    
    /**
     * Inserts one pending startup operation per command, in list order, as one batch.
     */
    private void addVMDbCommandsScript(ArrayList<VMDBPendingCommand> pendingCmds) {
      
      ArrayList<BatchInsertDataContainer> insertStatements =
        new ArrayList<BatchInsertDataContainer>();
      DBStorage dbStorage = DBStorage.getInstance();
      for (VMDBPendingCommand pendingCmd : pendingCmds) {
        ContentValues newVMdbTablePendingOpertionRow = new ContentValues();
          newVMdbTablePendingOpertionRow.put("_dbname",     pendingCmd.getTargetDb());
          newVMdbTablePendingOpertionRow.put("_pending",    "1"); //Pending
          // Insert commands become type 2 and all others 0.
          newVMdbTablePendingOpertionRow.put("_operationtype",  translateOperationType(pendingCmd));
          newVMdbTablePendingOpertionRow.put("_sqlstatement",   pendingCmd.getCommandStatement()); 
          // Commands name no table here; the target table read from the descriptor is not part of
          // this row.
          newVMdbTablePendingOpertionRow.put("_operatesontable",   "");
       
        insertStatements.add(new BatchInsertDataContainer(dbStorage.VmDBStartUpOperationsTable.getName(),newVMdbTablePendingOpertionRow));
      }
      dbStorage.insert(insertStatements);
      insertStatements.clear();
      
    }

    /**
     * Maps INSERT to 2 and every other command type, including INVALID, to 0; the initial -1 is
     * never returned.
     */
    private int translateOperationType(VMDBPendingCommand pendingCmd) {
      int operationType = -1;
      switch (pendingCmd.getType()) {
        case INSERT : 
          operationType = 2; //Insert Operation;
        break;
        default:
          operationType = 0;
      }
      return operationType;
    }

    /**
     * All four keys are optional; a missing one leaves the command's own default for that field.
     */
    private VMDBPendingCommand parseDbCommand(JSONObject dbCommandObj) throws JSONException {
      VMDBPendingCommand cmd = new VMDBPendingCommand();
    
      if(true == dbCommandObj.has(DBCOMMAND_TYPE)) {
        String type = dbCommandObj.getString(DBCOMMAND_TYPE);
        // Only "insert", in any case, gives INSERT; any other text gives INVALID.
        cmd.setType(translateVMDBPendingCommandType(type));
      }
      
      if(true == dbCommandObj.has(DBCOMMAND_DB)) {
        String targetDb = dbCommandObj.getString(DBCOMMAND_DB);
        cmd.setTargetDb(targetDb);
      }
      
      if(true == dbCommandObj.has(DBCOMMAND_TABLE)) {
        String targetDbTable = dbCommandObj.getString(DBCOMMAND_TABLE);
        cmd.setTargetDbTable(targetDbTable);
      }

      if(true == dbCommandObj.has(DBCOMMAND_DBDATA)) {
          String dataExpression = dbCommandObj.getString(DBCOMMAND_DBDATA);
          cmd.setDataExpression(dataExpression);
        }
        // Publish an Iris Process Progress Broadcast Event, indicating the size of the db command
      if (CompilationConfiguration.getInstance().useCirculoProgressOnconfiguration() != ProgressBarView.NONE
          && false == _ignoreProgress) {
                // Skipped while the custom databases are parsed, so only descriptor commands count
                // toward progress.
                sendIrisProcessProgressEvent(dbCommandObj.toString().length());
            }
      
      return cmd;
    }

    /**
     * Case-insensitive, e.g. "INSERT" gives INSERT and "update" gives INVALID.
     */
    private VMDBPendingCommand.CommandType translateVMDBPendingCommandType(String type) {
      VMDBPendingCommand.CommandType cmdType = VMDBPendingCommand.CommandType.INVALID;
      if (type.equalsIgnoreCase(DBCOMMAND_TYPE_INSERT)) {
        cmdType = VMDBPendingCommand.CommandType.INSERT;
      }
      return cmdType;
    }


    /**
     * Each child is handled only when present and not JSON null, and getJSONObject throws when it
     * is not an object; of the four handlers only localization stores anything.
     */
    private void parseInit(JSONObject initObj) throws JSONException {
      if ((true == initObj.has(SKINS)) 	   && (false == initObj.isNull(SKINS)))      parseSkins(initObj.getJSONObject(SKINS));
    
        if ((true == initObj.has(COMPONENTS)) && (false == initObj.isNull(COMPONENTS))) parseComponents(initObj.getJSONObject(COMPONENTS));
        if ((true == initObj.has(LOCALIZATION)) && (false == initObj.isNull(LOCALIZATION))) parseLocalization(initObj.getJSONObject(LOCALIZATION));
        if ((true == initObj.has(SERVICES)) && (false == initObj.isNull(SERVICES))) parseServices(initObj.getJSONObject(SERVICES));
        
            // Publish an Iris Process Progress Broadcast Event, indicating the size of the init section
        if (CompilationConfiguration.getInstance().useCirculoProgressOnconfiguration() != ProgressBarView.NONE) {
            // One progress event covers the whole init section, sized by its serialized length.
            sendIrisProcessProgressEvent(initObj.toString().length());
        }
    }     
 
    
    /**
     * Has no body, so skins in the descriptor are read past without effect.
     */
    private void parseSkins(JSONObject skinsObj) {
    
    }
    
    /**
     * Has no body, so components are read past without effect.
     */
    private void parseComponents(JSONObject componentsObj) {
    
    }
    
    /**
     * Queues one LocalizationTable row per locale of each app entry and sets the app language from
     * locales flagged as default. JSONException is not caught here, so a malformed entry
     * propagates to parse before any row is inserted.
     */
    private void parseLocalization(JSONObject localizationObj) throws JSONException {
      
      if ((true == localizationObj.has(APP)) && (false == localizationObj.isNull(APP))) {
      
    ArrayList<BatchInsertDataContainer> insertStatements =
      new ArrayList<BatchInsertDataContainer>();
   DBStorage dbStorage = DBStorage.getInstance();
   // "app" may be an array of app entries or one app object.
   if(null != localizationObj.optJSONArray(APP)) {

          JSONArray apps = localizationObj.getJSONArray(APP);
          for (int appIndex = 0; appIndex < apps.length(); appIndex++) {
            JSONObject app = apps.getJSONObject(appIndex);
            // In the array form a missing "id" becomes an empty string; the single-object form
            // below requires it.
            String localId =  app.optString(LOCAL_ID);
            
            if ((true == app.has(LOCAL_LOCALE)) && (false == app.isNull(LOCAL_LOCALE))) {
              // "locale" may be an array of locales or one locale object.
              if(null != app.optJSONArray(LOCAL_LOCALE)) {
                JSONArray locales = app.getJSONArray(LOCAL_LOCALE);
                for (int localeIndex = 0; localeIndex < locales.length(); localeIndex++) {
                  
                  JSONObject locale = locales.getJSONObject(localeIndex);
                  String name =  locale.optString(LOCAL_NAME);
                  String isDefault =  locale.optString(LOCAL_DEFAULT);
                    ContentValues rowData = new ContentValues();
                    rowData.put("_id", localId);
                    rowData.put("_name", name);
                    rowData.put("_isDefault", isDefault);
                    
                    // Only "1", trimmed and in any case, counts as default; when several locales
                    // qualify, the last call to setAppLanguage wins.
                    if(!TextUtils.isEmpty(isDefault) && isDefault.trim().equalsIgnoreCase("1")) {
                      GlobalApplicationContext.setAppLanguage(localId, name);
                    }

                    insertStatements.add(
                    new BatchInsertDataContainer(dbStorage.LocalizationTable.getName(), rowData));
                    
                }
              } else{
                if(null != app.optJSONObject(LOCAL_LOCALE)){
                  JSONObject locale = app.getJSONObject(LOCAL_LOCALE);
                  String name =  locale.optString(LOCAL_NAME);
                  String isDefault =  locale.optString(LOCAL_DEFAULT);
                    ContentValues rowData = new ContentValues();
                    rowData.put("_id", localId);
                    rowData.put("_name", name);
                    rowData.put("_isDefault", isDefault);
                    
                    if(!TextUtils.isEmpty(isDefault) && isDefault.trim().equalsIgnoreCase("1")) {
                      GlobalApplicationContext.setAppLanguage(localId, name);
                    }
                    
                    insertStatements.add(
                    new BatchInsertDataContainer(dbStorage.LocalizationTable.getName(), rowData));
                }
              }
            }
              
              
          }
      }else{

        // Same per-locale steps as the array branch above, for a single app object.
        if(null != localizationObj.optJSONObject(APP)){

          JSONObject app = localizationObj.getJSONObject(APP);
          // getString throws when this single app has no "id".
          String localId =  app.getString(LOCAL_ID);
          
          if ((true == app.has(LOCAL_LOCALE)) && (false == app.isNull(LOCAL_LOCALE))) {
            if(null != app.optJSONArray(LOCAL_LOCALE)) {
              JSONArray locales = app.getJSONArray(LOCAL_LOCALE);
              for (int localeIndex = 0; localeIndex < locales.length(); localeIndex++) {
                
                JSONObject locale = locales.getJSONObject(localeIndex);
                String name =  locale.optString(LOCAL_NAME);
                String isDefault =  locale.optString(LOCAL_DEFAULT);
                  ContentValues rowData = new ContentValues();
                  rowData.put("_id", localId);
                  rowData.put("_name", name);
                  rowData.put("_isDefault", isDefault);
                  
                  if(!TextUtils.isEmpty(isDefault) && isDefault.trim().equalsIgnoreCase("1")) {
                    GlobalApplicationContext.setAppLanguage(localId, name);
                  }

                  insertStatements.add(
                  new BatchInsertDataContainer(dbStorage.LocalizationTable.getName(), rowData));
                  
              }
            }else{
              if(null != app.optJSONObject(LOCAL_LOCALE)){
                JSONObject locale = app.getJSONObject(LOCAL_LOCALE);
                String name =  locale.optString(LOCAL_NAME);
                String isDefault =  locale.optString(LOCAL_DEFAULT);
                  ContentValues rowData = new ContentValues();
                  rowData.put("_id", localId);
                  rowData.put("_name", name);
                  rowData.put("_isDefault", isDefault);
                  
                  if(!TextUtils.isEmpty(isDefault) && isDefault.trim().equalsIgnoreCase("1")) {
                    GlobalApplicationContext.setAppLanguage(localId, name);
                  }
                  
                  insertStatements.add(
                  new BatchInsertDataContainer(dbStorage.LocalizationTable.getName(), rowData));
              }
            }
          }
        }
      }
    
    // Rows from every app and locale go in one batch, after the whole section has been read.
    dbStorage.insert(insertStatements);
    insertStatements.clear();
}
    }    
    
    /**
     * Has no body, so services are read past without effect.
     */
    private void parseServices(JSONObject servicesObj) {
    
    }   
     
    
  
    /**
     * Stores V2 applications first, then one ApplicationPagesTable row per page with an "id". JSON
     * errors are printed and kept in _sectionError.
     */
    private void parseApplication(JSONObject appObj) {  

    	// Runs before the pages and catches its own errors, so a failing goapp does not stop the
    	// pages from being stored.
    	parseGoApplications(appObj);
    	try {
          ArrayList<BatchInsertDataContainer> insertStatements =
              new ArrayList<BatchInsertDataContainer>();

          // Without a "page" key nothing is inserted for pages.
          if(true == appObj.has(APP_PAGE)) {
            JSONArray pages;

            if(null != appObj.optJSONArray(APP_PAGE)) {
              pages = appObj.getJSONArray(APP_PAGE);
              if (null == pages) {
                return;
              }

              for (int pageIndex = 0; pageIndex < pages.length(); pageIndex++) {               
                // Rows are only collected here; the insert happens once after all pages.
                parsePage(pages.getJSONObject(pageIndex), insertStatements);
              }
                } else {
                     if (null != appObj.optJSONObject(APP_PAGE)) {
                       parsePage(appObj.getJSONObject(APP_PAGE), insertStatements);
                     }
                }

               // A single batch holds every collected page row.
               DBStorage dbStorage = DBStorage.getInstance();
               dbStorage.insert(insertStatements);
            }
        } catch (JSONException e) {
          e.printStackTrace();
          // Recorded so that parse throws after the remaining sections and does not save the iris
          // version.
          _sectionError = e;
        }       
    }

    /**
     * Each V2 application ("goapp", one object or an array) gives the row ApplicationV2Context reads:
     * the application itself as its descriptor, its comma-separated event names and the script
     * that handles them.
     */
    private void parseGoApplications(JSONObject appObj) {
      try {
        JSONArray goApps = appObj.optJSONArray(APP_GOAPP);
        // A single goapp object is wrapped in a one-element array so one loop serves both forms;
        // with neither, the loop is skipped and an empty batch is inserted.
        if (null == goApps && null != appObj.optJSONObject(APP_GOAPP)) {
          goApps = new JSONArray().put(appObj.getJSONObject(APP_GOAPP));
        }
        ArrayList<BatchInsertDataContainer> insertStatements = new ArrayList<BatchInsertDataContainer>();
        DBStorage dbStorage = DBStorage.getInstance();
        for (int appIndex = 0; null != goApps && appIndex < goApps.length(); appIndex++) {
          JSONObject goApp = goApps.getJSONObject(appIndex);
          JSONObject eventData = goApp.optJSONObject(GOAPP_EVENTDATA);
          ContentValues rowData = new ContentValues();
          // The id key is required; getString throws and the whole batch is dropped when any goapp
          // lacks it.
          rowData.put("_id", goApp.getString(V2ApplcationInfo.GOAPP_ID));
          rowData.put("_goappdescriptor", goApp.toString());
          rowData.put("_eventdefinitions", goApp.optString(GOAPP_EVENTDEFINITIONS));
          // Without an "eventdata" object the column gets an empty string; with one, its
          // "#cdata-section" text or an empty string.
          rowData.put("_eventdata", null != eventData ? eventData.optString(PERSISTENCE_ITEM_DATA) : "");
          insertStatements.add(new BatchInsertDataContainer(dbStorage.ApplicationDefinitionTable.getName(), rowData));
        }
        // Every goapp is read before this single batch insert.
        dbStorage.insert(insertStatements);
      } catch (JSONException e) {
        e.printStackTrace();
        _sectionError = e;
      }
    }

    /**
     * Adds a row for a page only when it has an "id"; the row holds that id and the whole page
     * JSON.
     */
    private void parsePage(JSONObject jsonObject,
                           ArrayList<BatchInsertDataContainer> insertStatements) {

      if (null != jsonObject) {
        if (jsonObject.has(PAGE_ID)) {
          try {
				// A JSONException here is printed only and, unlike other sections, is not recorded
				// in _sectionError.
				String pageId = jsonObject.getString(PAGE_ID);
				
				ContentValues rowData = new ContentValues();
                DBStorage dbStorage = DBStorage.getInstance();
                rowData.put("_pageid", pageId);
                rowData.put("_descriptor",  jsonObject.toString());

				insertStatements.add(new BatchInsertDataContainer(dbStorage.ApplicationPagesTable
						.getName(),
						rowData));
		  	  } catch (JSONException e) {
				e.printStackTrace();
		  	  }
        	}
        }         
 
        // Publish an Iris Process Progress Broadcast Event, indicating the size of the page
        if (CompilationConfiguration.getInstance().useCirculoProgressOnconfiguration() != ProgressBarView.NONE) {
            // The event is sent whether or not the page had an id, sized by the page's serialized
            // length.
            sendIrisProcessProgressEvent(jsonObject.toString().length());
    }     

    }  
	  
	  /**
	   *  Parse the iris node and return the iris version
	   */
	  public String getIrisVersion(String iris) throws JSONException {
		  // Reads the version without writing to storage, preferences or broadcasts; a missing
		  // "iris" object still throws JSONException.
		  if (null != iris && 0 == iris.length()) {
		  }
		  JSONObject irisRootObj = new JSONObject(iris);
	        if (false == irisRootObj.has(IRIS)) {
	        }
	        // getJSONObject throws when "iris" is missing or is not an object.
	        JSONObject irisObj = irisRootObj.getJSONObject(IRIS);
	        // This is read-only. It returns "" when there is no "version" key.
	        return irisObj.optString(IRIS_VERSION, "");
	  }
	  
  // Broadcast Events utils
    /**
     * Broadcast an Iris Process Start event
     * @param irisSize : Size of iris
     */
    private void sendIrisProcessStartEvent(long irisSize) {   
        // The start event carries the descriptor length, against which progress events report
        // sizes.
        sendConfigurationProcessEvent(
            "gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.start",
            "gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.start.size",
            irisSize);
    }

    /**
     * Broadcast an Iris Process Finished event
     */
    private void sendIrisProcessFinishedEvent() {
        // A null key makes sendConfigurationProcessEvent send the finished event with no extra.
        sendConfigurationProcessEvent("gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.finished", null, 0L);
    }
    
    /**
     * Broadcast an Iris Process Progress event, indicating the number of bytes that have been processed
     * @param processedBytes : Number of bytes processed at this point in time
     */
    private void sendIrisProcessProgressEvent(long processedBytes) {
        // Each progress event carries the size of the part just handled, not a running total.
        sendConfigurationProcessEvent(
            "gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.progress",
            "gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.progress.totalbytes",
            processedBytes);
    }

    /**
     * Broadcast an Configuration Process Event
     * @param eventName : Name of the event to send
     * @param propertyKeyName : Name of the event property key
     * @param propertyValue : long integer property value
     */
    private void sendConfigurationProcessEvent(String eventName, String propertyKeyName, long propertyValue)
    {
          // Checked again here, so no event is broadcast when the build's progress setting is
          // NONE, whatever the caller checked.
          if (CompilationConfiguration.getInstance().useCirculoProgressOnconfiguration() != ProgressBarView.NONE) {
        Intent eventSignalingServiceEventBroadcastIntent = new Intent();
        eventSignalingServiceEventBroadcastIntent.setAction(eventName);
        // The value is attached as a long extra only when a key is given.
        if (null != propertyKeyName)
        {
            eventSignalingServiceEventBroadcastIntent.putExtra(propertyKeyName, propertyValue);
        }

                // Sent through the global application context, so it does not depend on the
                // context given to the constructor.
                GlobalApplicationContext.getGlobalApplicationContext()
                        .sendBroadcast(eventSignalingServiceEventBroadcastIntent);
          }
       
    }

}
