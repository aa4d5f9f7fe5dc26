/*
 * Loads the rows of a database table into global variables under the udv namespace in
 * VariablesPool, and reads them back by name through one shared instance.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.variables;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class UDVVariables {
	
	private static UDVVariables _instance;
	
	private UDVVariables(){}
	
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static UDVVariables getInstance(){
		if(_instance == null){
			_instance = new UDVVariables();
		}
		
		return _instance;
	}

	/**
	 * The result passes through getValueNoNull, so a null, "null" or "{null}" value, including the
	 * default, comes back as "".
	 */
	public String getVariable(String variableName,String defaultValue){
		DataPool.VariableLookUpSet variableLookUp = VariablesPool.getInstance().getGlobalVariable(VariableNames.Udv.Namespace, variableName, defaultValue);			
		return variableLookUp.getValueNoNull();
	}
	
	public void loadUDVVariablesFromTable(String localStoragePath){
		String database = "DBCgo";
		// The table name is the storage path passed through StringUtils.removeStart with the
		// prefix "db:DBCgo/".
		String udvTableName = StringUtils.removeStart(localStoragePath, "db:" + database + "/");
		String udvSelectQuery = String.format("select * from %s", udvTableName);
		String udvTableQuery = String.format("pragma table_info('%s')", udvTableName);
		
		ArrayList<ContentValues> udvVariables = VirtualMachine.getVMExecutionContext().databaseExecuteQuery(database, udvSelectQuery);
		ArrayList<ContentValues> udvVariablesInfo = VirtualMachine.getVMExecutionContext().databaseExecuteQuery(database, udvTableQuery);
		
		if(udvVariables.size() != 0 && udvVariablesInfo.size() != 0){
			Set<String> udvVariablesNames = new HashSet<String>();
			
			for(ContentValues udvColumnInfo : udvVariablesInfo){
				udvVariablesNames.add(udvColumnInfo.getAsString("name"));
			}

			
			// Each row stores every column as "table.column". For example, table prefs with a="x"
			// and b null gives prefs.a="x" and prefs.b=null, then prefs.cgoudvvariablesset="1"
			// because a is non-empty; every row writes the same keys.
			for(ContentValues udvValuesRow : udvVariables){
				boolean hasValues = false;
				for(String variableName : udvVariablesNames){
					
					if((udvValuesRow.getAsString(variableName) != null) && udvValuesRow.getAsString(variableName).length() > 0){
						hasValues = true;
					}
					
					VariablesPool.getInstance().addGlobalVariable(VariableNames.Udv.Namespace, String.format("%s.%s", udvTableName,variableName), udvValuesRow.getAsString(variableName));
					Timber.d("adding variable :" + String.format("%s.%s", udvTableName,variableName) + "=" + udvValuesRow.getAsString(variableName));
				}
				
				VariablesPool.getInstance().addGlobalVariable(VariableNames.Udv.Namespace, String.format("%s.cgoudvvariablesset", udvTableName), hasValues ? "1" : "0");
				Timber.d("adding variable :" + String.format("%s.cgoudvvariablesset", udvTableName) + "=" + (hasValues ? "1" : "0"));
			}

		}
	}
}
