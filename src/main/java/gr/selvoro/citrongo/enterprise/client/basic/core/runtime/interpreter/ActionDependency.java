/*
 * Contract for a prerequisite that reports completion and can be processed.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter;

public interface ActionDependency
{
	public boolean isDependencyCompleted();
	public void processDependecy();
}
