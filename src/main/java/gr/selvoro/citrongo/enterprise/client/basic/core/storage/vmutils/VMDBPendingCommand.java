/*
 * Builds a single deferred SQL statement from a command type, a target table and a data expression
 * set through setters. getCommandStatement checks that these are usable and, for INSERT, splits
 * the expression into a column list and comma-separated values, quoting each value. The target
 * database name is stored and returned but is not used in the statement text.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.storage.vmutils;

import android.database.DatabaseUtils;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class VMDBPendingCommand {

	public static enum CommandType {
		INVALID,
		INSERT
	}
	
	private static final String DBCOMMAND_INSERT = "INSERT INTO "; 
	
	/**
	 * Starts as INVALID, which makes getCommandStatement return an empty string until setType is
	 * called.
	 */
	private CommandType _type = CommandType.INVALID;
	
	private String _targetDb;
	private String _targetTable;
	private String _dataExperession;
	
	public VMDBPendingCommand(String compiledStatement) {
	}
	
	public VMDBPendingCommand() {
	}
	
	public void setType(CommandType type) {
		_type = type;
	}
	
	public CommandType getType() {
		return _type;
	}
	
	public void setTargetDb(String targetDb) {
		_targetDb = targetDb;
	}
	
	public String getTargetDb() {
		return _targetDb;
	}
	
	public void setTargetDbTable(String table) {
		_targetTable = table;
	}
	
	public void setDataExpression(String data) {
		_dataExperession = data;
	}
	
	/**
	 * Compiles the SQL statement that belongs to this command, based on the type 
	 * of command and the data that have been provided.
	 * 
	 * @return The statement to execute for this command.
	 */
	public String getCommandStatement() {
	
		// Returns an empty string when the type is INVALID or the table or data expression is null
		// or empty, so callers get "" rather than an exception.
		if (_type != CommandType.INVALID && _targetTable != null && _targetTable.length() != 0 
				&& _dataExperession != null && _dataExperession.length() != 0) {
			return createSQLStatement();
		}
	
		return "";
	}

	private String createSQLStatement() {
		
		String statement;
		
		switch(_type) {
			
			case INSERT:
				statement = createInsertStatement();
				break;
				
			default:
				statement = "";
				break;
		}
		
		return statement;
	}

	private String createInsertStatement() {
		
		StringBuilder statement = new StringBuilder();
		
		statement.append(insertCommand());
		statement.append(_targetTable);
		
		// column names and data are separated with a ':' character
		int separatorPosition = _dataExperession.indexOf(':');
		
		// Only the first colon splits the expression, so values may themselves contain colons.
		// Without any colon no statement is produced.
		if (separatorPosition == -1) {
			return "";
		}	

		String[] dataExpressionSections = new String[2];

		// Example: table t and data a,b:1,x give "INSERT INTO t(a,b) values('1','x')". The column
		// list is copied unchanged.
		dataExpressionSections[0] = _dataExperession.substring(0, separatorPosition);
		dataExpressionSections[1] = _dataExperession.substring(separatorPosition + 1);

		if (dataExpressionSections.length == 2) {
			
			// we are dealing with two sections - columns list and data
			statement.append(String.format("(%s) ", dataExpressionSections[0]));
			statement.append(String.format("values(%s)", escapeValues(dataExpressionSections[1])));
			
			return statement.toString();
		}
		else if (dataExpressionSections.length == 1) {
			// we are dealing with one section - the data
			statement.append(String.format("values(%s)", dataExpressionSections[1]));
			
			return statement.toString();
		}
		
		return "";
	}

	private String insertCommand() {
		// Only INSERT gets a verb prefix; any other type yields an empty prefix.
		return _type == CommandType.INSERT ? DBCOMMAND_INSERT : "";
	}
	
	private String escapeValues(String values) {
		
		StringBuilder sb = new StringBuilder();
		// Each comma-separated value is quoted by sqlEscapeString, so even numbers become string
		// literals such as '1', and an inner quote is doubled.
		String[] theValues = StringUtils.split(values, ',');
		
		int lastItemIndex = theValues.length - 1;
		
		for (int i = 0; i < theValues.length; i++) {

			sb.append(DatabaseUtils.sqlEscapeString(theValues[i]));
			
			if (i != lastItemIndex) {
				sb.append(",");
			}
		}
		
		return sb.toString();
	}
}
