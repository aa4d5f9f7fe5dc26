/*
 * Collects DataPools in insertion order through addDataPool into a package-visible list.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.variables;

import java.util.ArrayList;

public class VariableResolutionContext {

	ArrayList<DataPool> _dataPools;
	
	public VariableResolutionContext(){
		_dataPools = new ArrayList<DataPool>();
	}
	
	public void addDataPool(DataPool dataPool){
		_dataPools.add(dataPool);
	}
}
