package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncher;

/**
 * Generic class for starting wizards and launching the application afterwards.
 * 
 */
public class ScreenWizardRunner implements ScreenWizard.WizardEvents, ApplicationLauncher.LaunchEvents
{

    public interface WizardRunnerEvents
    {
        /**
         * Fired when wizard completed.
         * 
         * @param showTutorial
         *        whether the application runs for the first time.
         */
        void wizardRunnerCompleted(boolean showTutorial);

        /**
         * Fires when wizard is cancelled.
         * 
         * @param isAborted
         *        set to true to abort application afterwards.
         */
        void wizardRunnerCancelled(boolean isAborted);

        /**
         * Whenever application failed to start.
         * 
         * @param shouldAbort
         *        if set to true the application should abort
         */
        void wizardRunnerFailed(boolean shouldAbort);

    }

    // wizard to run
    private ScreenWizard mWizard;

    // completion handler for the wizard runner
    private WizardRunnerEvents mCompletionHandler;

    /**
     * Constructor with parameters.
     * 
     * @param screenWizard
     *        wizard instance.
     * @param completionHandler
     *        notify the completion handler.
     */
    public ScreenWizardRunner(final ScreenWizard screenWizard, final WizardRunnerEvents completionHandler)
    {
        // assign
        mWizard = screenWizard;
        // The handler is called on every outcome path, so a null handler fails at the first
        // callback.
        mCompletionHandler = completionHandler;
    }

    /**
     * Execute wizard runner.
     */
    public void execute()
    {
        // Only exceptions thrown while startWizard runs are caught here. They are reported as a
        // failure that should abort. Results that come later arrive through the WizardEvents
        // callbacks.
        try
        {
            // call start
            mWizard.startWizard(this);
        }
        catch (Exception e)
        {
            // call completion handler
            mCompletionHandler.wizardRunnerFailed(true);
        }
    }

    /**
     * Get wizard.
     * 
     * @return the wizard running
     */
    public ScreenWizard getWizard()
    {
        return mWizard;
    }

    /**
     * @see gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizard.WizardEvents#wizardCompleted(boolean)
     */
    @Override
    public void wizardCompleted(final boolean isAborting)
    {
        // An aborting completion is reported as a cancellation, not a completion. Without a
        // launcher the runner completes with showTutorial false. With a launcher, the final result
        // comes later through launcherCompleted, launcherFailed or terminate.
        if (isAborting == true)
        {
            // just terminate
            mCompletionHandler.wizardRunnerCancelled(isAborting);
        }
        else
        {
            // start application launcher
            ApplicationLauncher launcher = mWizard.getApplicationLauncher();

            // check if present
            if (launcher == null)
            {
                // terminate
                mCompletionHandler.wizardRunnerCompleted(false);
            }
            else
            {
                // start launcher
                launcher.start(this);
            }
        }
    }

    /**
     * @see gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizard.WizardEvents#wizardCancelled(boolean)
     */
    @Override
    public void wizardCancelled(final boolean isAborting)
    {
        // The abort flag is passed through unchanged.
        mCompletionHandler.wizardRunnerCancelled(isAborting);
    }

    /**
     * @see gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncher.LaunchEvents#launcherCompleted(boolean)
     */
    @Override
    public void launcherCompleted(final boolean isFirstTimeRun)
    {
        // call completion handler
        mCompletionHandler.wizardRunnerCompleted(isFirstTimeRun);
    }

    /**
     * @see gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncher.LaunchEvents#launcherFailed(boolean)
     */
    @Override
    public void launcherFailed(final boolean shouldAbort)
    {
        // call completion handler
        mCompletionHandler.wizardRunnerFailed(shouldAbort);
    }

    /**
     * @see gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncher.LaunchEvents#terminate()
     */
    @Override
    public void terminate()
    {
        // call completion handler
        mCompletionHandler.wizardRunnerFailed(true);
    }

}
