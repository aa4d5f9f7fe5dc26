package gr.selvoro.citrongo.enterprise.client.basic.core.storage.vmutils;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Holds the required schema parsed from a short description ("t1;a,b:t2;c") and collects the SQL
 * that migrates existing tables to it.
 */
public class VMDBSchema {
	private HashMap<String, SchemaInfo> _schema;
	private ArrayList<String> _upgradeStatements; // Statements to migrate to the new schema
	
	public VMDBSchema(String schemaString) {
		_schema = new HashMap<String, SchemaInfo>();
		_upgradeStatements = new ArrayList<String>();
		
		extractSchemaInfo(schemaString, _schema);
	}
	
	/**
	 * Table and column names in [brackets] are stripped, so "[t]" and "t" compare equal. Matching
	 * is case-sensitive, and a table listed twice keeps only its last column list.
	 */
	private void extractSchemaInfo(String schema, HashMap<String, SchemaInfo> targetContainer) {
		String[] tableSchemas = StringUtils.split(schema, ':');
		String[] schemaInfoSections;
		String tableName;
		SchemaInfo schemaInfo;
		
		for (int i = 0; i < tableSchemas.length; i++) {
			schemaInfoSections = StringUtils.split(tableSchemas[i], ';');
			// It is assumed that table names don't have ';' or ':' chars
			tableName = schemaInfoSections[0];
			
			// if table name is enclosed in square brackets, remove them.
			if (tableName.trim().startsWith("[") && tableName.trim().endsWith("]")) {
				tableName = StringUtils.removeEnd(StringUtils.removeStart(tableName, "["), "]");
			}
			
			schemaInfo = new SchemaInfo(tableName);
			// Strings with a column list (col1,col2,...)
			schemaInfo.addColumns((StringUtils.split(schemaInfoSections[1], ',')));
			
			targetContainer.put(tableName, schemaInfo);
		}
	}
	
	/**
	 * Returns true and appends six rebuild statements (two when no column is kept, since there is no
	 * data to carry over) when the column names of targetTable differ
	 * between the required schema and currentSchema. currentSchema must list targetTable, and
	 * sqlStatement must create the table with the new schema. Only names are compared, so changes
	 * in column order or type never trigger a rebuild.
	 */
	public boolean tableUpgradeIsRequired(String targetTable, String currentSchema, String sqlStatement) {
		if (!_schema.containsKey(targetTable)) {
			return false; // No change in required table
		}
		
		HashMap<String, SchemaInfo> _currentSchema = new HashMap<String, SchemaInfo>();
		extractSchemaInfo(currentSchema, _currentSchema);
		
		HashSet<String> existingRows = new HashSet<String>(); // Columns in existing table
		Iterator<String> iterator = _currentSchema.get(targetTable).getColumns().iterator();
		while (iterator.hasNext()) {
			String column = iterator.next();
			existingRows.add(column);
		}
		
		HashSet<String> requiredRows = new HashSet<String>(); // Columns in required table
		iterator = _schema.get(targetTable).getColumns().iterator();
		while (iterator.hasNext()) {
			String column = iterator.next();
			requiredRows.add(column);
		}
		
		// E.g. existing {a,b,c} and required {a,b,d} give added {d}, removed {c} and kept {a,b}.
		HashSet<String> addedRows = new HashSet<String>(requiredRows);
		addedRows.removeAll(existingRows);
		
		HashSet<String> removedRows = new HashSet<String>(existingRows);
		removedRows.removeAll(requiredRows); 
		
		if (addedRows.isEmpty() && removedRows.isEmpty()) {
			return false; // No table schema change
		}
		
		// SQLite doesn't support ALTER TABLE statements other than RENAME
		// and ADD COLUMN, so the table is rebuilt with these statements:
		
		// 1) CREATE TEMPORARY TABLE <table>_backup_t (col1, col2, ...)
		//    (using intersection)
		
		// 2) INSERT INTO <table>_backup_t SELECT col1, col2, ... from <table>
		//    (using intersection)
		
		// 3) DROP TABLE <table>
		
		// 4) sqlStatement, which creates the table with the new schema
		
		// 5) INSERT INTO <table> (col1, col2, ...) SELECT col1, col2, ... from <table>_backup_t
		//    (using intersection)
		
		// 6) DROP TABLE <table>_backup_t
		
		HashSet<String> rowsToKeep = new HashSet<String>(existingRows);
		// With no surviving column the table is only recreated, because the builders below strip a
		// trailing comma and assume a non-empty list.
		rowsToKeep.retainAll(requiredRows);
		
		if (rowsToKeep.isEmpty()) {
			_upgradeStatements.add(createDropOriginalTableStatement(targetTable));
			_upgradeStatements.add(sqlStatement);
			return true;
		}
		
		String createBackupTable = createBackupTableStatement(targetTable, rowsToKeep);
		String insertDataToBackupTable = createInsertDataToBackupTableStatement(targetTable, rowsToKeep);
		String dropOriginalTable = createDropOriginalTableStatement(targetTable);
		String copyDataFromBackupTable = createCopyDataFromBackupTableStatement(targetTable, rowsToKeep);
		String dropBackupTable = createDropBackupTableStatement(targetTable);
		
		// Order matters: data is copied out before the drop and copied back only after the new
		// table exists. Statements accumulate across calls, one block per table.
		_upgradeStatements.add(createBackupTable);
		_upgradeStatements.add(insertDataToBackupTable);
		_upgradeStatements.add(dropOriginalTable);
		_upgradeStatements.add(sqlStatement);
		_upgradeStatements.add(copyDataFromBackupTable);
		_upgradeStatements.add(dropBackupTable);
		
		return true;
	}
	
	/**
	 * The backup is TEMPORARY, so it exists only on the current connection, and all six statements
	 * must run on that same connection.
	 */
	private String createBackupTableStatement(String targetTable, HashSet<String> rowsToKeep) {
		StringBuilder sb = new StringBuilder(String.format("CREATE TEMPORARY TABLE %s_backup_t ", targetTable));
		sb.append("(");
		
		Iterator<String> iterator = rowsToKeep.iterator();
		String columnName;
		
		while (iterator.hasNext()) {
			columnName = iterator.next();
			sb.append(columnName);
			sb.append(",");
		}
		
		sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		
		return sb.toString();
	}
	
	/**
	 * The positional SELECT into the backup relies on rowsToKeep iterating in the same order as in
	 * the CREATE above. That holds because the set is not changed in between.
	 */
	private String createInsertDataToBackupTableStatement(String targetTable, HashSet<String> rowsToKeep) {
		StringBuilder sb = new StringBuilder();
		Iterator<String> iterator = rowsToKeep.iterator();
		String columnName;
		
		while (iterator.hasNext()) {
			columnName = iterator.next();
			sb.append(columnName);
			sb.append(",");
		}
		
		sb.deleteCharAt(sb.length() - 1); // remove the trailing comma
		return String.format("INSERT INTO %s_backup_t SELECT %s from %s", 
				targetTable, sb.toString(), targetTable);
	}
	
	private String createDropOriginalTableStatement(String targetTable) {
		return String.format("DROP TABLE %s", targetTable);
	}
	
	private String createCopyDataFromBackupTableStatement(String targetTable, HashSet<String> rowsToKeep) {
		StringBuilder sb = new StringBuilder();
		Iterator<String> iterator = rowsToKeep.iterator();
		String columnName;
		
		while (iterator.hasNext()) {
			columnName = iterator.next();
			sb.append(columnName);
			sb.append(",");
		}
		
		sb.deleteCharAt(sb.length() - 1); // remove the trailing comma
		return String.format("INSERT INTO %s (%s) SELECT %s from %s_backup_t", 
				targetTable, sb.toString(), sb.toString(), targetTable);
	}
	
	private String createDropBackupTableStatement(String targetTable) {
		return String.format("DROP TABLE %s_backup_t", targetTable);
	}
	
	public ArrayList<String> getUpgradeStatements() {
		return _upgradeStatements;
	}
	
	private class SchemaInfo {
		private String _table;
		private ArrayList<String> _columns;
		
		public SchemaInfo(String table) {
			_table = table;
			_columns = new ArrayList<String>();
		}
		
		public void addColumns(String[] columns) {
			for (String column : columns) {
				// if column name is enclosed in square brackets, remove them for comparison
				if (column.trim().startsWith("[") && column.trim().endsWith("]")) {
					column = StringUtils.removeEnd(StringUtils.removeStart(column, "["), "]");
				}
				
				_columns.add(column);
			}
		}
		
		public ArrayList<String> getColumns() {
			return _columns;
		}
	}
}
