package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodReferenceParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.ConstantValue;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.ContentValueVariable;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariable;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariablePool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.StringVariable;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;
import java.util.Map;

/**
 * Assigns or appends a value to a named page variable. The first argument must be a reference
 * naming an existing, non-constant variable, searched on the current page and then on the previous
 * one. The second is either another reference, resolved the same way and copied according to its
 * type, or a plain value: a ContentValues becomes array contents and a String becomes string
 * contents. Optional third and fourth arguments turn appending on and give the string separator.
 * The target is converted to the matching type before it is written, and every broken rule raises
 * RunTimeMethodExecutionException.
 */
public class RTMCGOSetPageVariable implements RunTimeMethod {

	@Override
	public Object withParams(VirtualMachineExecutionContext vm,
			DynamicLibraryDispatcher dynamicLibraryDispatcher,
			ArrayList<RunTimeMethodParameter> params,
			ShadowParameters shadowParameters)
			throws RunTimeMethodExecutionException {
		
		// Two or four arguments are meaningful. A count of three, or of five or more, passes this
		// check, but then only the first two are used.
		if (params == null || params.size() < 2)
        {
             throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:setPageVar() expects at least 2 parameters (the target variable and the source value/parameter)");
        }	
		// The evaluated value of this reference parameter is used as the variable's name, not as
		// the value to store.
		boolean targetVarIsPassedByReference = params.get(0) instanceof RunTimeMethodReferenceParameter;
        if (!targetVarIsPassedByReference)
        {
             throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:setPageVar() expects a reference parameter or variable to save the values.");
        }
        
        String targetVariableName = (String)params.get(0).getValue(vm);
        if (targetVariableName == null)
        {
        	throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:setPageVar() expects a named variable to save the values. Target name is null");
        }
        
        // Only the current page and the page directly before it are searched; a name defined on
        // both resolves to the current page's variable.
        NamedVariable targetVariableInstance = vm.getCurrentPage().
        		getNamedVariableReference(targetVariableName, NamedVariablePool.NamedVariableType.UnknownType);
		// Look further to the previous page
		if (targetVariableInstance == null)
		{
			targetVariableInstance = vm.getPreviousPage(1).
					getNamedVariableReference(targetVariableName, NamedVariablePool.NamedVariableType.UnknownType);
		}
        
		// Variable is not been properly defined
		if (targetVariableInstance == null)
        {
			throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:setPageVar() expects an existing variable/parameter as argument 1");
        }
		// Constant values are read only
		if (targetVariableInstance instanceof ConstantValue)
        {
			throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:setPageVar() expects a variable as parameter 1 but received a constant");
        }
		
		boolean appendValues = false;
        String separator = null;
        // Appending is on only when the third argument equals "1" ignoring case; "true" or "0"
        // both leave it off.
        if (params.size() == 4)
        {
        	appendValues = ((String)params.get(2).getValue(vm)).equalsIgnoreCase("1");
            separator = (String)params.get(3).getValue(vm);
        }
		
		// A reference source is copied according to the runtime type of the variable it names; a
		// plain source is copied according to the type of its evaluated value.
		boolean sourceVarIsPassedByReference = params.get(1) instanceof RunTimeMethodReferenceParameter;
        if (sourceVarIsPassedByReference)
        {
        	String sourceVariableName = (String)params.get(1).getValue(vm);
        	NamedVariable sourceVariableInstance = vm.getCurrentPage().
            	getNamedVariableReference(sourceVariableName, NamedVariablePool.NamedVariableType.UnknownType);
        	
        	// Look further to the previous page
    		if (sourceVariableInstance == null)
    		{
    			sourceVariableInstance = vm.getPreviousPage(1).
    					getNamedVariableReference(sourceVariableName, NamedVariablePool.NamedVariableType.UnknownType);
    		}
    		// A source name missing from both pages is an error, not an empty copy.
    		if (sourceVariableInstance == null)
            {
				throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:setPageVar() expects an existing variable or parameter to read from");
            }
        	
        	if (sourceVariableInstance instanceof ContentValueVariable)
            {
                // The target is switched to its array form, and the returned instance is the one
                // that gets filled.
                ContentValueVariable targetVariable = (ContentValueVariable)targetVariableInstance.changeTypeToArray();
                ContentValueVariable sourceVar = (ContentValueVariable)sourceVariableInstance;
                ContentValues elements = (ContentValues)sourceVar.getContent();
                
                // Without append the target is emptied first, so it ends up with exactly the
                // source's entries; with append the source entries are added to the existing ones.
                if (!appendValues)
                {
                    targetVariable.clearValues();
                }
                
                // Each value is cast to String, so the source must hold only string values.
                for (Map.Entry<String, Object> element : elements.valueSet()){
                	targetVariable.addContent(element.getKey(), (String)element.getValue());
                }
                
                // notifyDataChanged is called once after all entries are added, not once per
                // entry.
                targetVariable.notifyDataChanged();
            }
            else if (sourceVariableInstance instanceof StringVariable)
            {
            	StringVariable targetVariable = (StringVariable)targetVariableInstance.changeTypeToString();
            	StringVariable sourceVar = (StringVariable)sourceVariableInstance;
            	
            	// Append trace: target "a", separator "," and source "b" give "a,b". An empty or
            	// null target gives "b" and skips the separator, and a null separator gives "ab".
            	if (appendValues)
                {
            		StringBuilder sb = new StringBuilder();
                    if (targetVariable.getStringValue() != null && targetVariable.getStringValue().length() > 0)
                    {
                    	sb.append(targetVariable.getStringValue());
                        if (separator != null)
                        {
                        	sb.append(separator);
                        }
                    }

                    sb.append(sourceVar.getStringValue());
                    targetVariable.setStringValue(sb.toString());
                    sb.setLength(0);
                }
            	else
            	{
            		targetVariable.setStringValue(sourceVar.getStringValue());
            	}
            	
            }
            else if(sourceVariableInstance instanceof ConstantValue)
            {
            	// A constant source is copied like a string source, through its string value and
            	// with the same append rules.
            	StringVariable targetVariable = (StringVariable)targetVariableInstance.changeTypeToString();
            	ConstantValue sourceVar = (ConstantValue)sourceVariableInstance;
            	
            	if (appendValues)
                {
            		StringBuilder sb = new StringBuilder();
                    if (targetVariable.getStringValue() != null && targetVariable.getStringValue().length() > 0)
                    {
                    	sb.append(targetVariable.getStringValue());
                        if (separator != null)
                        {
                        	sb.append(separator);
                        }
                    }

                    sb.append(sourceVar.getStringValue());
                    targetVariable.setStringValue(sb.toString());
                    sb.setLength(0);
                }
            	else
            	{
            		targetVariable.setStringValue(sourceVar.getStringValue());
            	}
            	
            }
        	else
        	{
        		// Unknown
        		throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:setPageVar() 2nd parameter type is of unknown type");
        	}
        }
        else
        {
        	
        	// A plain argument is evaluated once, and null is rejected instead of clearing the
        	// target.
        	Object values = params.get(1).getValue(vm);

        	if (values == null)
            {
                throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:setPageVar() 2nd parameter is null");
            }

            // ContentValues are copied into the array form with the same clear-or-append rule and
            // String cast as for a reference source.
            if (values instanceof ContentValues)
            {
                ContentValueVariable targetVariable = (ContentValueVariable) targetVariableInstance.changeTypeToArray();
                
                ContentValues elements = (ContentValues)values;
                
                // Add elements to the target variable
                if (!appendValues)
                {
                	targetVariable.clearValues();
                }
                
                for (Map.Entry<String, Object> element : elements.valueSet()){
                	targetVariable.addContent(element.getKey(), (String)element.getValue());
                }
                
                // Call extra events on target variable
                targetVariable.notifyDataChanged();
            }
            else if (values instanceof String)
            {
            	// A plain string follows the same append and separator rules as a string variable
            	// source.
            	StringVariable targetVariable = (StringVariable)targetVariableInstance.changeTypeToString();
                
                if (appendValues)
                {
                	StringBuilder sb = new StringBuilder();
                    if (targetVariable.getStringValue() != null && targetVariable.getStringValue().length() > 0)
                    {
                    	sb.append(targetVariable.getStringValue());
                        if (separator != null)
                        {
                        	sb.append(separator);
                        }
                    }
                    sb.append((String)values);
                    targetVariable.setStringValue(sb.toString());
                    sb.setLength(0);
                }
                else
                {
                    targetVariable.setStringValue((String)values);
                }
            }
            else
            {
            	// Unknown
            	throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:setPageVar() 2nd parameter type is of unknown type");
            }
        	
        }
		
		return "";
	}

}
