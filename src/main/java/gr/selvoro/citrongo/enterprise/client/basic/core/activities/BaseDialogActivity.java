/*
 * Adds nothing to BaseActivity; dialog screens inherit its hooks unchanged.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

public abstract class BaseDialogActivity extends BaseActivity {

}
