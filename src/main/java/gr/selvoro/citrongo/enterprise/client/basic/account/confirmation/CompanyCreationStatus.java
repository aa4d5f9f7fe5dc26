/*
 * Carries the result of creating a company, or of checking on that creation: a
 * CompanyCreationResult plus a message, domain, credentials and progress text. The five optional
 * string fields start null. Each xxxReturned check treats null and "" alike, and each matching
 * getter returns "" unless its check passes, so those getters do not hand back null. isProcessing,
 * isCreationCompleted and isCreationFailed all derive from the single result field.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

public class CompanyCreationStatus {
    /**
     * Unlike the optional fields, getMessage returns exactly what was last set, so it returns null
     * if null was passed to setMessage.
     */
    private String _message = "";
    private String _domain = null;
    private String _username = null;
    private String _password = null;

    private String _progress = null;
    private String _progressMessage = null;

    /**
     * With the default CreationNotPerformed, none of isProcessing, isCreationCompleted or
     * isCreationFailed returns true.
     */
    private CompanyCreationResult _checkCompanyCreationResult = CompanyCreationResult.CreationNotPerformed;

    public CompanyCreationResult getStatus() {
        return _checkCompanyCreationResult;
    }

    public void setStatus(CompanyCreationResult confirmationResult) {
        this._checkCompanyCreationResult = confirmationResult;
    }

    public boolean isProcessing() {
        return _checkCompanyCreationResult == CompanyCreationResult.CreationInProgress;
    }

    public boolean isCreationCompleted() {
        return _checkCompanyCreationResult == CompanyCreationResult.CreationCompleted;
    }

    public boolean isCreationFailed() {
        return _checkCompanyCreationResult == CompanyCreationResult.CreationFailed;
    }

    public void setMessage(String message) {
        this._message = message;
    }

    public String getMessage() {
        return _message;
    }

    /**
     * Requires a non-empty value, so a password of "" counts as not returned.
     */
    public boolean passwordReturned() {
        return (_password != null && _password.length() > 0);
    }

    public boolean usernameReturned() {
        return (_username != null && _username.length() > 0);
    }

    public boolean serverReturned() {
        return (_domain != null && _domain.length() > 0);
    }

    public boolean progressReturned() {
        return (_progress != null && _progress.length() > 0);
    }

    public boolean progressMessageReturned() {
        return (_progressMessage != null && _progressMessage.length() > 0);
    }

    /**
     * Returns "" when nothing usable was returned, so the result cannot tell an absent password
     * from an empty one.
     */
    public String getPassword() {
        return passwordReturned() ? _password : "";
    }

    public String getUsername() {
        return usernameReturned() ? _username : "";
    }

    public String getServer() {
        return serverReturned() ? _domain : "";
    }

    public String getProgress() {
        return progressReturned() ? _progress : "";
    }

    public String getProgressMessage() {
        return progressMessageReturned() ? _progressMessage : "";
    }

    public void setPassword(String password) {
        _password = password;
    }

    public void setUsername(String userName) {
        _username = userName;
    }

    public void setServer(String server) {
        _domain = server;
    }

    public void setProgress(String progress) {
        _progress = progress;
    }

    public void setProgressMessage(String progressMessage) {
        _progressMessage = progressMessage;
    }

    public enum CompanyCreationResult {
        CreationInProgress,
        CreationCompleted,
        CreationFailed,
        CreationNotPerformed,
    }
}
