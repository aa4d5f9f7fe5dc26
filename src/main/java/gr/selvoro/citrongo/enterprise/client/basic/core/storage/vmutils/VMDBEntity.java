/*
 * Holds a database name, a version and an ordered list of table definitions, and derives from them
 * the CREATE statements and a compact schema string. Both outputs keep the order in which tables
 * were added.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.storage.vmutils;

import android.database.DatabaseUtils;

import java.util.ArrayList;

public class VMDBEntity {
	
	private String _version;
	private String _name;
	
	private ArrayList<VMDBTable> _tables;
	
	public VMDBEntity(String dbName, String dbVersion) {
		_version = dbVersion;
		_name = dbName;
		_tables = new ArrayList<VMDBTable>();
	}
	
	public void addTable(VMDBTable dbTable) {
		_tables.add(dbTable);
	}
	
	public String getName() {
		return _name;
	}
	
	public String getVersion() {
		return _version;
	}
	
	/**
	 * Each table's name;col1,col2 text is followed by a colon, e.g. a;x,y:b;z:, which is the
	 * format VMDBSchema splits. sqlEscapeString wraps the result in single quotes and doubles any
	 * inner quote.
	 */
	public String getShortSchemaDescription() throws VMDBException {
		
		StringBuilder sb = new StringBuilder();
		
		for (VMDBTable table : _tables) {
			sb.append(table.getShortSchemaDescription());
			sb.append(":");
		}
		
		return DatabaseUtils.sqlEscapeString(sb.toString());
	}
	
	public ArrayList<String> getTablesCreationSQL() throws VMDBException {
		
		ArrayList<String> tablesCreationSQLStatements = new ArrayList<String>();
		
		for (VMDBTable table : _tables) {
			
			tablesCreationSQLStatements.add(table.getCreateSQLStatement());
		}
		
		return tablesCreationSQLStatements;
	}
	
	public ArrayList<VMDBTable> getTables() {
		return _tables;
	}
}
