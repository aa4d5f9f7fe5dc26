/*
 * Declares, without implementing, the contract through which the virtual machine reaches pages,
 * action execution, database calls, progress display and UI-thread services. The nested enum and
 * constant holders are the shared values for those calls. Callers here reach it through
 * VirtualMachine.getVMExecutionContext(). The upload strip uses the current scope, the host
 * Context and action execution, and the terminate listener calls terminateApplication(false).
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.selvoro.plugin.library.model.ActivityResultProcessor;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisApplicationDescriptor;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.ApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.LiveRefreshInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.VolatileRefreshInfo;

import java.util.ArrayList;
import java.util.Set;

/*
Defines the interface to all application specific data.
 */
public interface VirtualMachineExecutionContext {

    /**
     * Outcome values that backPressed returns. The interface attaches no behaviour to them, so
     * each caller decides what every constant means for it.
     */
    enum ScreenNavigationState {
        ScreenStackEmpty,
        FirstScreenPopped,
        ScreenDisplayed,
        ScreenRemainedTheSame,
        ScreenAppLast
    }

    /**
     * Integer codes for events handled on the UI thread. They run from 1 to 21 with no gaps or
     * repeats, and a new code must take an unused value so that no two events share one.
     */
    class UIThreadHandledEvents {
        public static final int DisplayStatusBarNotification = 1;
        public static final int DisplayProgressDialog = 2;
        public static final int DisplayConfirmationDialog = 3;
        public static final int DisplayMessage = 4;
        public static final int WipeData = 5;
        public static final int TerminateApplication = 6;
        public static final int DisplayLoginScreen = 7;
        public static final int LockOutUser = 8;
        public static final int DismissProgressDialog = 9;
        public static final int DisplayConnectivityMessage = 10;
        public static final int StartHeaderProgressBar = 11;
        public static final int StopHeaderProgressBar = 12;
        public static final int ShowToastMessage = 13;
        public static final int ShowUploadFileMessage = 14;
        public static final int DisplayNewMandatoryClientUpdate = 15;
        public static final int DisplayNewMandatoryIrisUpdate = 16;
        public static final int DisplayLockScreen = 17;
        public static final int DisplayCertificateDialog = 18;
        public static final int DisplayChangePasswordDialog = 19;
        public static final int DisplayChangePassphraseDialog = 20;
        public static final int DisplayTokenDialog = 21;
    }

    /**
     * String keys for returning to a page. ON_RETURN_TO_PAGE names the event, and
     * ON_RETURN_TO_PAGE_NAME_EXTRA is the key for the page name that accompanies it.
     */
    class PageEvents {
        public final static String ON_RETURN_TO_PAGE = "gr.selvoro.citrongo.enterprise.client.VM_ON_RETURN_TO_PAGE_EVENT";
        public final static String ON_RETURN_TO_PAGE_NAME_EXTRA = "gr.selvoro.citrongo.enterprise.client.VM_ON_RETURN_TO_PAGE_EVENT_PAGE_NAME";
    }

    void displayPage(ApplicationPage page);

    void setFirstHtmlPageContents(String pageContents);

    void setFirstHtmlPageContentsForDebug(String pageContents);

    void returnToHomeScreen();

    Object executeAction(CompiledAction compiledAction);

    /**
     * Runs action source text within a scope. The upload strip calls it with an empty scope,
     * cgo:openPage(CGO.PendingUploads) and a null replaceable-items collection.
     */
    Object executeAction(String scope, String code, ReplaceableItemsCollection replaceableItemsCollection);

    void goBackNPages(int pageCount);

    /**
     * The terminate listener passes false and kills its own process right after this returns, so
     * any cleanup has to finish inside the call.
     */
    void terminateApplication(Boolean explicitTerminateAll);

    boolean isShutingDown();

    IrisApplicationDescriptor getApplicationDescriptor();

    ApplicationPage getCurrentPage();

    String getStartupPageName();

    ScreenNavigationState backPressed(boolean navIsHardware);

    ApplicationPage getPreviousPage(int pageCount);

    int getCurrentPageStackNumber();

    void setTitle(String title);

    NativeServiceProvider getNativeServiceProvider();

    /**
     * The upload strip casts the result to Activity in order to call runOnUiThread, so for that
     * caller the Context has to be an Activity.
     */
    Context getContext();

    void startProgressBar();

    void stopProgressBar();

    void refreshPage();

    void showNextPageInViewFlipper(ApplicationPage page);

    void returnToPageWithIndex(int pageIndex);

    void closeDatabases();

    void processActivityResult(int requestCode, int resultCode, Intent data);

    void registerActivityResultProcessor(int requestCode, ActivityResultProcessor resultProcessor);

    void desktopActivityOnResume();

    void desktopActivityOnPause();

    void startLocationUpdates();

    void stopLocationUpdates();

    Handler getHandlerForUiThreadEvents();

    void registerLiveRefreshItem(LiveRefreshInfo liveRefreshInfo);

    void unRegisterLiveRefreshItem(LiveRefreshInfo liveRefreshInfo);

    void notifyForLiveUpdate(String incommingAddress, boolean hasIPV6Address);

    void registerVolatileRefreshItem(VolatileRefreshInfo page);

    void unRegisterVolatileRefreshItem(VolatileRefreshInfo page);

    String databaseExecuteSQL(String scope, String sql);

    String databaseExecuteSQL(String scope, ArrayList<String> sqlStatements);

    ArrayList<String> databaseExecuteSQLTransactional(String scope, ArrayList<String> sqlStatements);

    ArrayList<String> databaseExecuteSQLStopOnError(String scope, ArrayList<String> sqlStatements);

    ArrayList<String> databaseExecuteSQLContOnError(String scope, ArrayList<String> sqlStatements);

    ArrayList<ContentValues> databaseExecuteQuery(String scope, String sql);

    boolean tableExists(String scope, String tableName);

    String getHttpRequestCookie();

    Set<String> getRegisteredLibrariesNames();

    Set<String> getRegisteredLibraryFunctionsNames(String libraryName);

    void performLazyEvaluation(CompiledAction codeBlock);

    void goBackToPageWithScope(String scope);

    ApplicationPage getPageFromScope(String scope);

    /**
     * The upload strip compares this value with CGO.PendingUploads, ignoring case, to decide
     * whether the pending-uploads page is on screen.
     */
    String getCurrentScope();
}
