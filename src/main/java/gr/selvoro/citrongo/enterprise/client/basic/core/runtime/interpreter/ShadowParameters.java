/*
 * Mutable holder of per-action execution settings: database blocking mode, scope, target view,
 * width, dependencies and a post-run script.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter;

import android.view.View;

import java.util.HashMap;

public class ShadowParameters
{	
	public boolean NonBlockingDbOperations;
	public String ExecutionScope;
	public View TargetView;
	public int AvaialbleWidth;
	public boolean HasExternalDependencies; 
	public HashMap<String, ActionDependency> ExternalDependencies;
	public String PostExecutionJSRunnable;
}
