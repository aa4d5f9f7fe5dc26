package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards;

/**
 * BaseScreenWizard sends clicks on views tagged "NEXT" or "BACK" to nextPressed and backPressed,
 * and any other String tag to commandPressed. It calls allFieldsEntered after each watched field
 * edit.
 */
public interface ScreenWizardUserEvents
{

    /**
     * Notify page that required fields are entered.
     * 
     * @param hasEnoughInfo
     *        true if page has enough info to allow user to move next.
     */
    void allFieldsEntered(boolean hasEnoughInfo);

    /**
     * Whenever next action has been requested. The event should be handled from subclasses.
     */
    void nextPressed();

    /**
     * Whenever back action has been requested. The event should be handled from subclasses.
     */
    void backPressed();

    /**
     * Whenever a command has been requested from wizard. Most times these should be handled by wizard implementation.
     * 
     * @param command
     *        command pressed.
     */
    void commandPressed(String command);

}
