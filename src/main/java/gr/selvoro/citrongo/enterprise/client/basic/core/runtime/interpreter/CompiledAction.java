/*
 * A compiled call that is itself a parameter: reading its value runs it through the execution
 * context. It holds a namespace, a function name and an ordered parameter list. getValue first
 * evaluates any nested CompiledAction parameters, so the context only ever sees literal values. It
 * also carries extra links consumed elsewhere: one trailing action, a map of external dependencies
 * keyed by action id, a post-execution script string and a ShadowParameters bag.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;

public class CompiledAction extends RunTimeMethodParameter
{
	private String _nameSpace;
	private String _functionName;
	private ArrayList<RunTimeMethodParameter> _parameters;
	
	private HashMap<String, ActionDependency> _externalDependencies; 
	/**
	 * Created in the constructor, so getShadowParameters never returns null.
	 */
	private ShadowParameters _shadowParameters;
	/**
	 * A single link. Each call to addTrailingAction overwrites it rather than forming a list.
	 */
	private CompiledAction _nextAction; 
	private String _postActionJSRunnable;
	
	
	public CompiledAction()
	{
		//Initialize the super class with something just to avoid nulls
		super("");
		_parameters = new ArrayList<RunTimeMethodParameter>();
		_shadowParameters = new ShadowParameters();
		_nextAction = null;
	
	}
	
	public void setFunctionNameSpace(String nameSpace)
	{
		_nameSpace = nameSpace;
	}
	
	public void setFunctionName(String functionName)
	{
		_functionName = functionName;
	}
	
	public void addParameter(RunTimeMethodParameter parameter)
	{
		_parameters.add(parameter);
	}
	
	/*
	 * Action Info Accessors
	 */
	public String getFunctionNameSpace()
	{
		return _nameSpace;
	}
	
	public String getFunctionName()
	{
		return _functionName;
	}
	
	/*
	 * Action Parameter Accessors
	 */
	
	public boolean hasParameters()
	{
		// The null check is defensive, since the constructor always creates the list.
		return ((_parameters != null) && (_parameters.size() > 0));  
	}
	
	public ArrayList<RunTimeMethodParameter> getParameters()
	{
		return _parameters;
	}
	
	public int getNumberOfParameters()
	{
		return _parameters.size();
	}
	
	public RunTimeMethodParameter getParameter(int index)
	{
		return _parameters.get(index);
	}

	/**
	 * Returns the element that was replaced, as ArrayList.set does. The index must be within
	 * 0..size-1.
	 */
	public RunTimeMethodParameter replaceParameter(int index, RunTimeMethodParameter parameter)
	{
		return _parameters.set(index, parameter);
	}
	
	/*
	 * Action Shadow Parameter Accesors
	 */

	public ShadowParameters getShadowParameters()
	{
		return _shadowParameters;
	}
	
	/*
	 * Executes the action and returns the value
	 */
	@Override
	public Object getValue(VirtualMachineExecutionContext context)
	{
		
		// Stays "" when _parameters is null, so a missing list yields an empty string instead of a
		// call.
		Object returnValue = "";
		
		if (_parameters == null)
        {
            returnValue = "";
        }
        else
        {
            //Execute any sub actions as parameters
            ArrayList<RunTimeMethodParameter> compiledParameters = new ArrayList<RunTimeMethodParameter>(_parameters);
            // Nested actions evaluate depth-first. An action inside an action's parameter is
            // resolved by that inner action's own getValue before the outer one continues.
            for (int i = 0; i < _parameters.size(); i++)
            {
            	RunTimeMethodParameter parameter = _parameters.get(i);
                
                // Results stand in for the sub-actions during this execution only; the compiled
                // list is put back afterwards, so a later getValue runs the sub-actions again.
                if (parameter instanceof CompiledAction)
                {
                	//Execute the subaction and replace with the literal value
                	Object value = parameter.getValue(context); 
                	// Remove-then-add at the same index keeps the size unchanged, so i and the
                	// loop bound stay aligned with the copy taken above.
                	_parameters.remove(i);
                	_parameters.add(i, new RunTimeMethodParameter(value));
                }
            }
            
            //Execute the action
            returnValue = context.executeAction(this);
            _parameters = compiledParameters;
        }
		return returnValue;
	}

	public void addTrailingAction(CompiledAction compiledAction)
	{
		// Only one trailing action is kept. A second call replaces the first.
		_nextAction = compiledAction; 
	}
	
	public boolean hasTrailingActions()
	{
		return (_nextAction != null); 
	}

	public CompiledAction getTrailingAction()
	{
		return _nextAction;
	}

	public void addExternalDependency(String actionId, ActionDependency dependency)
	{
		// The map is created lazily, so getExternalDependencies returns null until the first add.
		if (_externalDependencies == null)
		{
			_externalDependencies = new HashMap<String, ActionDependency>();
		}
		// Adding a dependency under an existing actionId replaces the earlier one.
		_externalDependencies.put(actionId, dependency);
		
	}

	public boolean hasExternalDependencies()
	{
		return ((_externalDependencies != null) && (_externalDependencies.size() > 0));
	}

	public HashMap<String, ActionDependency> getExternalDependencies()
	{
		return _externalDependencies;
	}

	public void addPostExecutionJSRunnable(String runnable)
	{
		_postActionJSRunnable = runnable;
	}	

	public String getPostExecutionJSRunnable()
	{
		return _postActionJSRunnable;
	}	
	
	public boolean hasPostExecutionJSRunnable()
	{
		// An empty string counts as no runnable, the same as null.
		return ((_postActionJSRunnable != null) && (_postActionJSRunnable.length() > 0));  
	}
	

}
