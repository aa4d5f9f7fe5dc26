/*
 * Declares an empty class with no fields or methods.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers;

public class PushDataProviderRunner {

}
