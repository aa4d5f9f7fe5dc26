/*
 * Declares an empty public class with no fields or methods.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata;

public class WebPageNavigation   
{
}
