/*
 * Declares an empty class; it has no members or behaviour.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs;

public class SimpleConfirmDialog
{
}
