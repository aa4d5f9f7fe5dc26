package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards;

import android.app.Activity;
import android.view.View;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncher;

import java.util.HashMap;

/**
 * Screen wizard class interface. Provides the template for subclasses implementing the screen wizard behavior.
 */
public interface ScreenWizard
{

    /**
     * Events received by wizard.
     */
    public interface WizardEvents
    {
        /**
         * Receive when wizard has completed.
         * 
         * @param isAborting
         *        set to false or true in case the wizard is aborted.
         */
        void wizardCompleted(boolean isAborting);

        /**
         * Receive when wizard gets cancelled.
         * 
         * @param isAborting
         *        set to false or true in case the wizard is aborted.
         */
        void wizardCancelled(boolean isAborting);

    }

    /**
     * Returns the default view. Override this method in specialized wizards.
     * 
     * @param wizardRoot
     *        the wizard root activity.
     * @return the first view of wizard pages to show.
     */
    View getView(Activity wizardRoot);

    /**
     * Starts wizard. Override this method in specialized wizards.
     * 
     * @param completionHandler
     *        the completion handler to trigger when wizard completed.
     */
    void startWizard(WizardEvents completionHandler);

    /**
     * Set the screen orientation has changed. Should apply any wizard pages transformations.
     */
    void screenOrientationChange();

    /**
     * Action when back key is pressed.
     */
    void backKeyPressed();

    /**
     * Set the values to notify the screen fields for their initial values entered by user before.
     * 
     * @param initialValues
     *        map of values, mapped by requested field name and its initial value set.
     */
    void setInitialValuesStorage(HashMap<String, String> initialValues);

    /**
     * Returns the application launcher associated with this wizard. Return null if not present.
     * 
     * @return the application launcher.
     */
    ApplicationLauncher getApplicationLauncher();

}
