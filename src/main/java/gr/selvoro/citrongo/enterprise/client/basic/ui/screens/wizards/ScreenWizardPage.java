package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards;

/**
 * Screen wizard page base class.
 */
public abstract class ScreenWizardPage implements ScreenWizardUserEvents
{

    /**
     * Events fired around page display.
     */
    public interface ScreenWizardPageDisplayEvents
    {

        /**
         * Before page displays.
         * 
         * @param pageDisplayed
         *        the page displayed.
         */
        void beforeDisplay(ScreenWizardPage pageDisplayed);

        /**
         * After page display.
         * 
         * @param pageDisplayed
         *        the page displayed.
         */
        void afterDisplay(ScreenWizardPage pageDisplayed);

    }

    /**
     * Display a wizard page.
     */
    public abstract void show();

    /**
     * The screen orientation changed. The event should be handled from subclasses.
     */
    public abstract void screenOrientationChange();

}
