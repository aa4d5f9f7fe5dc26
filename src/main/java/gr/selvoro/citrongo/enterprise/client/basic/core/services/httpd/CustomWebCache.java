/*
 * Declares a public class with no fields or methods of its own.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd;

public class CustomWebCache {
}
