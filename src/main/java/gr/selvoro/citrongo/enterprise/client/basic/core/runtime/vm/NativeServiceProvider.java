package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm;

/*
 This interface is a way for parts of the virtual machine to access basic native functionality of the phone.
 */
public interface NativeServiceProvider {

    /**
     * Paired with unblockDbAccess; each block taken should be released.
     */
    void blockDbAccess();

    void unblockDbAccess();

    void startProgressBar();

    void stopProgressBar();

    void setTitle(String title);
}
