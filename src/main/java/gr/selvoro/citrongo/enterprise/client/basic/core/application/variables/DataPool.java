package gr.selvoro.citrongo.enterprise.client.basic.core.application.variables;

/*
 * Contains a set of variables with the same namespace
 *
 */

public interface DataPool {
	
	// result of a variable lookup: the resolved (or default) value and how it was resolved
    public class VariableLookUpSet {
        /**
         * In ContentValuesPool only Resolved carries a value from the pool; every other result
         * carries the caller's default.
         */
        public enum VariableLookUpResult {
            ScopeNotFound,
            NameSpaceNotFound,
            VariableNameNotFound,
            VariableEmpty,
            Resolved
        }

        public VariableLookUpSet(String value, VariableLookUpSet.VariableLookUpResult lookupResult) {
        	_value = value;
            _lookupResult = lookupResult;
        }

        String _value;
        VariableLookUpSet.VariableLookUpResult _lookupResult;

        public VariableLookUpResult getResult() {
            return _lookupResult;
        }
        
        // treats null and the literal strings "null" and "{null}" as empty
        public String getValueNoNull(){
        	// A null _value yields "" so callers need no null check. The comparison ignores case,
        	// so "NULL" or "{Null}" also give "".
        	String returnValue = "";
        	if(_value != null){
        		if(_value.equalsIgnoreCase("null")){
	        		returnValue = "";
	        	}else if(_value.equalsIgnoreCase("{null}")){
	        		returnValue = "";
	        	}else{
	        		returnValue = _value;
	        	}
        	}
        	return returnValue;
        }
        
        /**
         * May return null, for example when the default passed to the lookup was null.
         */
        public String getValue(){
        	return _value;
        }
    }
	
    public DataPool.VariableLookUpSet getVariableValue(String namespace, String variableName, String defaultValue);

}
