/*
 * Describes one SQLite column and renders its definition text for a CREATE TABLE statement.
 * Setters adjust auto-increment, size and default after construction. getColumnDefinition then
 * joins the name, the mapped SQL type, an optional PRIMARY KEY clause and an optional DEFAULT
 * clause, and VMDBTable joins these per-column strings.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.storage.vmutils;

public class VMDBColumn {

	/**
	 * Boolean and DateTime are stored as INTEGER, so typeToName maps three constants to the same
	 * SQL type.
	 */
	public enum ColumnType {
		Number,  // INTEGER
		Float, // REAL
		Text,  // TEXT
		Boolean,  // INTEGER
		Blob,  // BLOB
		DateTime  // INTEGER
	}

	private static final String DB_DATETIME_NOW = "now";
	
	private String _name;
	
	private ColumnType _type;
	
	private boolean _isAutoIncrement;
	
	private int _columnSize;
	
	private String _defaultValue;
	
	public VMDBColumn(String columnName, ColumnType columnType) {
		_name = columnName;
		_type = columnType;
		_isAutoIncrement = false;
		_columnSize = 0;
		_defaultValue = null;
	}

	public void setAutoIncrement(boolean autoIncrement) {
		_isAutoIncrement = autoIncrement;
	}
	
	public void setSize(int size) {
		_columnSize = size;
	}
	
	public void setDefaultValue(String defaulValue) {
		_defaultValue = defaulValue;
	}
	
	public String getName() {
		return _name;
	}
	
	/**
	 * Throws VMDBException when the name is null. Example: name id, Number, auto-increment gives
	 * "id INTEGER PRIMARY KEY " with a trailing space, and name note, Text, default it's gives
	 * "note TEXT DEFAULT 'it''s'".
	 */
	public String getColumnDefinition() throws VMDBException {
		
		if (_name == null) {
			throw new VMDBException("VMDatabase column name cannot be null");
		}
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(_name);
		sb.append(" ");
		sb.append(typeToName());
		sb.append(" ");
		
		// primary key handling
		boolean autoIncremented = false;
		
		// Auto-increment takes effect only for Number columns, and SQLite treats an INTEGER
		// PRIMARY KEY column as the rowid.
		if (_isAutoIncrement && _type == ColumnType.Number) {
			sb.append("PRIMARY KEY ");
			autoIncremented = true;
		}
		
		// A primary key column gets no default, and an empty default string counts as none.
		if (_defaultValue != null && _defaultValue.length() > 0 && !autoIncremented) {
			if (_type == ColumnType.DateTime) {
				
				// A DateTime column accepts only "now", in any case, as a default; any other value
				// adds no DEFAULT clause.
				if (_defaultValue.equalsIgnoreCase(DB_DATETIME_NOW)) {
					sb.append("DEFAULT (DATETIME('now'))");
				}
			}
			else {
				sb.append("DEFAULT '");
				// Single quotes are doubled so the default stays one SQL string literal.
				sb.append(_defaultValue.replace("'", "''"));
				sb.append("'");
			}
		}
		
		return sb.toString();
	}
	
	private String typeToName() {
		
		String definition;
		
		switch (_type) {
		
			case Number: 
				definition = "INTEGER";
				break;
				
			case Float: 
				definition = "REAL";
				break;
				
			case Text: 
				definition = "TEXT";
				break;
				
			case Boolean: 
				definition = "INTEGER";
				break;
				
			case Blob: 
				definition = "BLOB";
				break;
			
			case DateTime:
				definition = "INTEGER";
				break;
				
			default:
				definition = "TEXT";
				break;
		}
		
		return definition;
	}
}
