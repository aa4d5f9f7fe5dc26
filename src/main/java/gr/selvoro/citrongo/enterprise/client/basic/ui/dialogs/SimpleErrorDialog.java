/*
 * Declares an empty class that holds no fields or methods.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs;

public class SimpleErrorDialog
{
}
