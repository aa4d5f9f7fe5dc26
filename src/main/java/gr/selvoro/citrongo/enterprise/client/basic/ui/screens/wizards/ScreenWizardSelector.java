package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards;

/**
 * Screen wizard selection criteria.
 * 
 */
public class ScreenWizardSelector
{

    // update started
    private boolean _isUpdateStartup = false;

    // relogin started
    private boolean _isReloginStartup = false;

    // autologin started
    private boolean _isAutologinStartup = false;

    // is demo enabled application
    private boolean _isDemoEnabledApplication = true;

    /**
     * Default constructor.
     */
    public ScreenWizardSelector()
    {
        // nothing here
    }

    /**
     * Set if wizard is for application update.
     * 
     * @param isUpdate
     *        true for update or false for not.
     */
    public void setIsUpdate(final boolean isUpdate)
    {
        // The flags are not mutually exclusive. When several are set, ScreenWizardFactory picks in
        // this order: relogin, then update, then autologin, then demo.
        _isUpdateStartup = isUpdate;
    }

    /**
     * Returns true if wizard is for application update.
     * 
     * @return whether wizard is for application update.
     */
    public boolean isUpdate()
    {
        return _isUpdateStartup;
    }

    /**
     * Set if wizard is for application relogin.
     * 
     * @param isRelogin
     *        true for relogin or false for not.
     */
    public void setIsRelogin(final boolean isRelogin)
    {
        _isReloginStartup = isRelogin;
    }

    /**
     * Return if relogin the application.
     * 
     * @return whether relogin the application.
     */
    public boolean isRelogin()
    {
        return _isReloginStartup;
    }

    /**
     * Set if wizard is for application autologin.
     * 
     * @param isAutologin
     *        true for autologin or false for not.
     */
    public void setIsAutologin(final boolean isAutologin)
    {
        _isAutologinStartup = isAutologin;
    }

    /**
     * Return if autologins using the application.
     * 
     * @return whether autologins the application.
     */
    public boolean isAutologin()
    {
        return _isAutologinStartup;
    }

    /**
     * Sets whether application is demo enabled.
     * 
     * @param isDemoEnabled
     *        true if application is demo enabled - false otherwise
     */
    public void setIsDemoEnabledApplication(final boolean isDemoEnabled)
    {
        // Unlike the other flags, this one defaults to true. A selector whose demo flag is not set
        // to false leads the factory to the demo setup wizard whenever no other flag is set.
        _isDemoEnabledApplication = isDemoEnabled;
    }

    /**
     * Returns whether application is demo enabled.
     * 
     * @return true if enabled, false otherwise
     */
    public boolean isDemoEnabledApplication()
    {
        return _isDemoEnabledApplication;
    }
}
