package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.defaultsetupwizard.DefaultAutoUserLoginWizard;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.defaultsetupwizard.DefaultDemoReloginWizard;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.defaultsetupwizard.DefaultDemoSetupWizard;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.defaultsetupwizard.DefaultFirstTimeSetupWizard;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.defaultsetupwizard.DefaultInstallUpdatesWizard;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.defaultsetupwizard.DefaultReloginWizard;

/**
 * Creates screen wizard instances.
 */
public class ScreenWizardFactory
{

    /**
     * Each constant needs a matching branch in createWizardInstance.
     */
    public enum ScreenWizardType
    {
        DefaultGOEnterpriseSetupWizard,
        DefaultGOEnterpriseReloginWizard,
        DefaultGOEnterpriseDemoReloginWizard,
        DefaultGOEnterpriseInstallUpdatesWizard,
        DefaultGOEnterpriseAutologinWizard,
        DefaultGOEnterpriseDemoSetupWizard
    }

    /**
     * Create wizard depending on the type of the application and compilation configuration.
     * 
     * @param wizardSelector
     *        the selection flags to compute wizard process.
     * @return the wizard instance to load.
     */
    public static ScreenWizard createWizard(final ScreenWizardSelector wizardSelector)
    {
        // The order of these checks sets the priority: relogin, then update, then autologin, then
        // demo setup, then first-time setup. For example, a selector with both relogin and update
        // set gets a relogin wizard.
        if (wizardSelector.isRelogin())
        {
            // relogin wizard

            if (CompilationConfiguration.supportsCreateDemoAccount())
            {
                // show demo user wizard
                return createWizardInstance(ScreenWizardType.DefaultGOEnterpriseDemoReloginWizard);
            }

            // not supported create a demo account
            return createWizardInstance(ScreenWizardType.DefaultGOEnterpriseReloginWizard);
        }

        if (wizardSelector.isUpdate())
        {
            // update signal - apply update.
            return createWizardInstance(ScreenWizardType.DefaultGOEnterpriseInstallUpdatesWizard);
        }

        if (wizardSelector.isAutologin())
        {
            // autologin wizard
            return createWizardInstance(ScreenWizardType.DefaultGOEnterpriseAutologinWizard);
        }

        // ScreenWizardSelector defaults this flag to true. An untouched selector therefore gets
        // the demo setup wizard, and first-time setup is reached only after
        // setIsDemoEnabledApplication(false).
        if (wizardSelector.isDemoEnabledApplication())
        {
            // demo setup wizard

            return createWizardInstance(ScreenWizardType.DefaultGOEnterpriseDemoSetupWizard);
        }

        // show first time setup
        return createWizardInstance(ScreenWizardType.DefaultGOEnterpriseSetupWizard);
    }

    /**
     * Create wizard instance.
     * 
     * @param wizardType
     *        wizard type to load
     * @return the loaded wizard instance.
     */
    private static ScreenWizard createWizardInstance(final ScreenWizardType wizardType)
    {
        // create wizard instance
        if (wizardType == ScreenWizardType.DefaultGOEnterpriseSetupWizard)
        {
            return new DefaultFirstTimeSetupWizard();
        }
        else if (wizardType == ScreenWizardType.DefaultGOEnterpriseReloginWizard)
        {
            return new DefaultReloginWizard();
        }
        else if (wizardType == ScreenWizardType.DefaultGOEnterpriseDemoReloginWizard)
        {
            return new DefaultDemoReloginWizard();
        }
        else if (wizardType == ScreenWizardType.DefaultGOEnterpriseInstallUpdatesWizard)
        {
            return new DefaultInstallUpdatesWizard();
        }
        else if (wizardType == ScreenWizardType.DefaultGOEnterpriseAutologinWizard)
        {
            return new DefaultAutoUserLoginWizard();
        }
        else if (wizardType == ScreenWizardType.DefaultGOEnterpriseDemoSetupWizard)
        {
            return new DefaultDemoSetupWizard();
        }

        // This is reached only by a type with no branch above, in which case createWizard returns
        // null.
        return null;
    }
}
