/*
 * Keeps DataPools in an ordered list that callers fill with add and walk with iterator, in
 * insertion order; duplicates are kept.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.variables;

import java.util.ArrayList;
import java.util.Iterator;

/*
 * Contains a set of DataPools
 */
public class DataPoolCollection {

	private ArrayList<DataPool> _datapools;
	
	public DataPoolCollection (){
		_datapools = new ArrayList<DataPool>();
	}
	
	public void add(DataPool datapool){
		_datapools.add(datapool);
	}
	
	public Iterator<DataPool> iterator(){
		return _datapools.iterator();
	}

	public int size() {
		return _datapools.size();
	}
	
	public void clear(){
		_datapools.clear();
	}
}
