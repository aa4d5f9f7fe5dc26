/*
 * Holds the outcome of one account confirmation: a ConfirmationResult, plus notices about
 * available updates for two components, a message for the user, two server URLs, a token flag and
 * an error message. Every field starts at a non-null default (empty strings, false,
 * ConfirmationNotPerformed), so a new instance reads as "nothing happened" until its setters are
 * called. AccountConfirmationWorker builds one itself when the service call throws and then routes
 * on getStatus. isSuccessful and shouldRequestClientCertificates are both derived from the single
 * result field rather than stored separately.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

public class AccountConfirmationStatus {
    /**
     * The availability flag and the importance flag are independent, and neither setter changes
     * the other, so callers should check both.
     */
    private boolean _newIRISVerionsUpdateIsImportant = false;
    private boolean _newIRISVerionsIsAvailable = false;
    private String _newIRISVersionUpdateURL = "";

    private boolean _newClientVerionsUpdateIsImportant = false;
    private boolean _newClientVerionsIsAvailable = false;
    private String _newClientVersionUpdateURL = "";

    /**
     * Read through shoudAbortConfirmation and written through setAbortConfirmation; the accessor
     * names do not match each other.
     */
    private boolean _shoudAbortConfirmation = false;

    private boolean _userMessageAvailable = false;
    /**
     * Written through setTokenRequired, which also returns the value it stores.
     */
    private boolean _isTokenRequired=false;
    private String _messageTitle = "";
    private String _messageBody = "";

    /**
     * The URLs default to "" rather than null, but the setters store whatever is passed, null
     * included.
     */
    private String _userNodeServerURL="";
    private String _userGetServerURL="";
    private String _errorMessage="";

    /**
     * ConfirmationNotPerformed is both the starting value and the value AccountConfirmationWorker
     * sets when an exception occurs, so check getErrorMessage to tell the two apart.
     */
    private ConfirmationResult _accountConfirmationResult = ConfirmationResult.ConfirmationNotPerformed;

    public ConfirmationResult getStatus() {
        return _accountConfirmationResult;
    }

    public void setStatus(ConfirmationResult confirmationResult) {
        this._accountConfirmationResult = confirmationResult;
    }

    /**
     * Only ConfirmationSuccesful counts as success; every other result returns false, including
     * ClientCertificatesRequired.
     */
    public boolean isSuccessful() {
        return _accountConfirmationResult == ConfirmationResult.ConfirmationSuccesful;
    }

    public void setErrorMessage(String message) {
        this._errorMessage = message;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public boolean isNewIRISVerionsAvailable() {
        return _newIRISVerionsIsAvailable;
    }

    public void setNewIRISVerionsIsAvailable(boolean isAvailable) {
        _newIRISVerionsIsAvailable = isAvailable;
    }

    public boolean isNewIRISVerionsUpdateImportant() {
        return _newIRISVerionsUpdateIsImportant;
    }

    public void setNewIRISVerionsUpdateIsImportant(boolean isImportant) {
        _newIRISVerionsUpdateIsImportant = isImportant;
    }

    public String getNewIRISVersionUpdateURL() {
        return _newIRISVersionUpdateURL;
    }

    public void setNewIRISVersionUpdateURL(String url) {
        _newIRISVersionUpdateURL = url;
    }

    public boolean isNewClientVerionsAvailable() {
        return _newClientVerionsIsAvailable;
    }

    public void setNewClientVerionsIsAvailable(boolean isAvailable) {
        _newClientVerionsIsAvailable = isAvailable;
    }

    public boolean isNewClientVerionsUpdateImportant() {
        return _newClientVerionsUpdateIsImportant;
    }

    public void setNewClientVerionsUpdateIsImportant(boolean isImportant) {
        _newClientVerionsUpdateIsImportant = isImportant;
    }

    public String getNewClientVersionUpdateURL() {
        return _newClientVersionUpdateURL;
    }

    public void setNewClientVersionUpdateURL(String url) {
        _newClientVersionUpdateURL = url;
    }

    public boolean isUserMessageAvailable() {
        return _userMessageAvailable;
    }

    public void setUserMessageIsAvailable(boolean isUserMessageAvailable) {
        this._userMessageAvailable = isUserMessageAvailable;
    }

    public boolean shoudAbortConfirmation() {
        return _shoudAbortConfirmation;
    }

    public void setAbortConfirmation(boolean abortConfirmation) {
        _shoudAbortConfirmation = abortConfirmation;
    }

    public String getMessageTitle() {
        return _messageTitle;
    }

    public void setMessageTitle(String title) {
        _messageTitle = title;
    }

    public String getMessageBody() {
        return _messageBody;
    }

    public void setMessageBody(String text) {
        _messageBody = text;
    }

    public String getUserNodeServerURL(){
        return this._userNodeServerURL;
    }

    public void setUserNodeServerURL(String url){
        _userNodeServerURL=url;
    }

    public String getUserGETServerURL(){
        return this._userGetServerURL;
    }

    public void setUserGETServerURL(String url){
        _userGetServerURL=url;
    }

    /**
     * There is no separate flag for this: it is true only while the result is
     * ClientCertificatesRequired, so setStatus alone controls it.
     */
    public boolean shouldRequestClientCertificates() {
        return _accountConfirmationResult == ConfirmationResult.ClientCertificatesRequired;
    }

    /**
     * Returns the result of the assignment, which is the value just stored, so a caller can use
     * the call directly in a condition.
     */
    public boolean setTokenRequired(boolean tokenRequired) {
        return this._isTokenRequired=tokenRequired;
    }

    public boolean isTokenRequired() {
        return _isTokenRequired;
    }

    public enum ConfirmationResult {
        ConfirmationNotPerformed,
        ConfirmationFailed,
        ConfirmationSuccesful,
        ApplicationError,
        ServerError,
        NetworkError,
        WipeDevice,
        WrongOrExpiredPassword,
        ClientCertificatesRequired,
        DeviceRooted
    }
}
