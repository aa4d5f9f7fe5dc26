/*
 * Defines one table as a name, an ordered column list and optional UNIQUE column names. It renders
 * both a CREATE TABLE IF NOT EXISTS statement and the short name;columns string used for schema
 * comparison. Column definitions come from VMDBColumn in the order they were added. The table
 * version starts at "1" and is only stored and returned here.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.storage.vmutils;

import java.util.ArrayList;

public class VMDBTable {
	
	private String _name;
	private ArrayList<VMDBColumn> _columns;
	private String _tableVersion;
	
	private ArrayList<String> _uniqueConstraintColumns;
	
	public VMDBTable(String dbTableName) {
		_name = dbTableName;
		_tableVersion = "1";
		_columns = new ArrayList<VMDBColumn>();
		_uniqueConstraintColumns = new ArrayList<String>();
	}
	
	public void addColumn(VMDBColumn vmDbColumn) {
		_columns.add(vmDbColumn);
	}
	
	public String getName() {
		return _name;
	}
	
	/**
	 * Example: a table users with columns id and name gives "users;id,name". With no columns it
	 * gives "users;".
	 */
	public String getShortSchemaDescription() throws VMDBException {
	
		StringBuilder sb = new StringBuilder();
		
		sb.append(_name);
		sb.append(";");
		
		int numberOfColumns = _columns.size();
		int lastColumnIndex = numberOfColumns - 1;
		
		for (int i = 0; i < numberOfColumns; i++) {
			
			VMDBColumn column = _columns.get(i);
			
			sb.append(column.getName());
			
			if (i != lastColumnIndex) {
				sb.append(",");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Example: id as an auto-increment Number, name as Text and UNIQUE on name give "CREATE TABLE
	 * IF NOT EXISTS users (id INTEGER PRIMARY KEY , name TEXT , UNIQUE (name))". A column with a
	 * null name aborts the whole statement with VMDBException.
	 */
	public String getCreateSQLStatement() throws VMDBException {
		
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sb.append(_name);
		sb.append(" (");

		int numberOfColumns = _columns.size();
		int lastColumnIndex = numberOfColumns - 1;
		int i;
		
		for (i = 0; i < numberOfColumns; i++) {
			
			VMDBColumn column = _columns.get(i);
			
			sb.append(column.getColumnDefinition());
			
			if (i != lastColumnIndex) {
				sb.append(", ");
			}
		}
		
		// The UNIQUE clause is appended only when at least one name was added, after all column
		// definitions.
		if (_uniqueConstraintColumns.size() > 0) {
			
			sb.append(", UNIQUE (");
			
			int numberOfUniqueColumns = _uniqueConstraintColumns.size();
			int lastUniqueColumnIndex = numberOfUniqueColumns - 1;
			
			for (i = 0; i < numberOfUniqueColumns; i++) {
				
				sb.append(_uniqueConstraintColumns.get(i));
				
				if (i != lastUniqueColumnIndex) {
					sb.append(", ");
				}
			}
			
			sb.append(")");
		}
		
		sb.append(")");
		
		return sb.toString();
	}
	
	/**
	 * Names are added as given, without being checked against the table's columns, and repeats are
	 * kept.
	 */
	public void addConstraintUnique(String columnName) {
		_uniqueConstraintColumns.add(columnName);
	}

	public String getTableVersion() {
		return _tableVersion;
	}

	public void setTableVersion(String tableVersion) {
		this._tableVersion = tableVersion;
	}
}
