/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.storage;

public class CipheredSQLiteOpenHelper {}
