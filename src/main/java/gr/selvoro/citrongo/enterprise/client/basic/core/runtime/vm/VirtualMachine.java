/*
 * Runs a page-based application inside a host activity: a lazily created singleton keeps a stack
 * of page scopes alongside the pages in a ViewFlipper, runs string or compiled actions through a
 * dynamic library dispatcher, and fronts the VM database with closed-state guards. Work from other
 * threads reaches the screen through a Handler whose message codes show notifications, dialogs,
 * progress indicators and security screens. The expected order is getVMExecutionContext,
 * attachRunTimeContext, setVMScreenView and setVMLoadingScreenView, then run; most methods do
 * nothing while no context is attached or once shutdown has set its flag. Live-refresh and
 * volatile-refresh registries map storage paths and identifiers to page components, so data and
 * location changes redraw the matching items. Shutdown saves variables, closes storage, stops
 * services and clears the registries, and the next request for the execution context then builds a
 * fresh instance.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.selvoro.plugin.library.model.ActivityResultProcessor;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.AppZoneMainActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ChangePassphrase;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ChangePassword;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.EnterCertificatePassword;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.EnterToken;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ReEnterPasswordActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.UnlockApplicationActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.UDVVariables;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisApplicationDescriptor;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.interceptingframelayout.InterceptingFrameLayout;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.LibraryNotFoundException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodNotFoundException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.ApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.HTMLHostPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.LiveRefreshInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.RefreshableItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.VolatileRefreshInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.MenuBlankPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.MenuCreator;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.MenuGridPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.storage.VMDatabaseStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityActions;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.HttpServer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine.ApplicationV2Context;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.ActiveNotificationsCache;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestsQueueDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionJobQueue;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.synchronization.PushSynchronizationService;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStoreDataWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.constants.NotificationIdentifiersPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.LocationUpdater;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.RatingHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.WipeDataHelper;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivitySelector;
import gr.selvoro.citrongo.enterprise.client.basic.ui.IndicatorController;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.updaters.BackgroundUpdater;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import timber.log.Timber;

/**
 * Besides serving as the execution context handed to pages and libraries, the class receives
 * location callbacks through locationUpdate and statusUpdate, after run registers it with
 * LocationUpdater.
 */
@SuppressWarnings("deprecation")
public class VirtualMachine implements
		VirtualMachineExecutionContext, LocationUpdater.LocationUpdatesListener {
	public static final String TAG = "VirtualMachine";
	/**
	 * Single live instance; the constructor assigns it and the end of shutdown clears it, so
	 * hasInstance turns false only after a full shutdown.
	 */
	private static VirtualMachine _vmInstance;
	/**
	 * Constant false, so the guard in the DisplayLockScreen case never skips the lock screen.
	 */
	private static final boolean _ignoreLockCommands = false;
	private static final boolean _ignoreServerMessagesonPasswordChange = true;
	
	/**
	 * Static and shared by every caller; showProgressDialog creates at most one at a time, gated
	 * by _progressIndicatorIsInUse, and dismissProgessDialog releases it.
	 */
	private static ProgressIndicator _progressIndicator;
	/**
	 * Page id stamped on the live-refresh entries made for UDV tables; notifyForLiveUpdate
	 * compares each entry's page id against it to tell a UDV table reload from a page component
	 * refresh.
	 */
	private static final String FAKE_PAGE_ID_FOR_UDV_LIVE_UPDATE = "-vm_udv_pageERDDFdfgrF";
	
	/**
	 * Root layout whose touch interception disableScreen and enableScreen toggle; disableScreen
	 * and enableScreen both do nothing until this, the loading overlay and the flipper are all
	 * set.
	 */
	private InterceptingFrameLayout _rootScreen;
    private RelativeLayout _loadingScreen;
	private ViewFlipper _screen;
	/**
	 * Null whenever the VM is detached; the _isContextAttached checks are what keep the UI paths
	 * from using it then.
	 */
	private Activity _hostActivity;
	private VMDatabaseStorage _db;
	private DynamicLibraryDispatcher _dynamicLibraries;
	private NativeServiceProvider _nativeServiceProvider;
	private IrisApplicationDescriptor _irisApplicationDescriptor;
	/**
	 * Stack of shown pages with the startup page at index 0; returnToPageWithIndex and
	 * findTargetPageIndex use stack positions as ViewFlipper child indexes.
	 */
	private Stack<CurrentScopeInfo> _scopeInfo;
	
	/**
	 * Set while the enable-location prompt is up, so statusUpdate does not open a second one on
	 * every provider status change.
	 */
	private boolean _openLocationSettingsDialogIsVisible = false;
	
	//live refresh items, keyed by their local storage path.
	//Each Page registers its components linked to the pageScope/Id
	private HashMap<String, ArrayList<LiveRefreshInfo>> _registeredItemsForLiveRefresh;
	/**
	 * Processors keyed by the decimal string of their request code; registering a code again
	 * replaces the earlier processor, and each is removed after its first result.
	 */
	private HashMap<String, ActivityResultProcessor> _registeredItemsForActivityResultProcessing;
	private VolatileItemsWatcher _volatileItemsWatcher;
	/**
	 * Live-refresh entries created by readUDVVariables for the UDV tables, kept so a later read
	 * can clear this list before building it again.
	 */
	private ArrayList<LiveRefreshInfo> _udvLiveRefreshItems;
	
	/**
	 * Both flags are set together by closeDatabases and reset only by initVMRuntime; while either
	 * is true the database methods return their closed-state values instead of touching _db.
	 */
	private boolean _dbHasBeenClosed;
	private boolean _dbAccessIsBlocked;
	private boolean _isContextAttached;
	private boolean _isShutingDown;
	private boolean  _progressIndicatorIsInUse;
	/**
	 * Next id for plain status bar notifications; it starts at
	 * NotificationIdentifiersPool.VMSimpleNotifications and is advanced and wrapped by
	 * displaySimpleStatusBarNotification.
	 */
	private int _simpleNotificationsId;
	
	
	/**
	 * Built with the no-argument Handler constructor, so it delivers messages on the looper of the
	 * thread that constructs the VM; callers on other threads post message codes here to get work
	 * done on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler _uiThreadExecutionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after detaching or during shutdown are dropped, since most
			// cases use _hostActivity, which is null when detached.
			if (!_isContextAttached || _isShutingDown) {
				return;
			}
			switch (msg.what) {
			case UIThreadHandledEvents.DisplayStatusBarNotification: {
				String notificationtitle = msg.getData().getString("notificationtitle");
				String notificationtext = msg.getData().getString("notificationtext");
				String notificationonclicktargetclass = msg.getData().getString("notificationonclicktargetclass");
				boolean suppressound = msg.getData().getBoolean("suppressound", false);
				// Both title and text are required; a message missing either shows nothing, while
				// a null click target only leaves the notification without a target activity.
				if (notificationtitle != null && notificationtext != null) {
					displaySimpleStatusBarNotification(notificationtitle , notificationtext, notificationonclicktargetclass, suppressound);
				}
				break;
			}
			case UIThreadHandledEvents.DisplayProgressDialog: {
				String progresstext = msg.getData().getString("progresstext");
				if (progresstext != null) {
					showProgressDialog(progresstext);
				}
				break;
			}
			case UIThreadHandledEvents.WipeData: {
				// The message text comes from resources on the handler's thread and is handed to
				// WipeDataHelper, which does the wiping.
				final String message = _hostActivity.getString(R.string.ADMINISTRATOR_REMOTE_CMD_WIPEDATA_MSG);
				WipeDataHelper.wipeData(message);
				break;
			}
			case UIThreadHandledEvents.DismissProgressDialog:
				dismissProgessDialog();
				break;
			case UIThreadHandledEvents.LockOutUser: {
				String msgtitle = msg.getData().getString("msgtitle");
				String msgbody = msg.getData().getString("msgbody");
				// Absent title or body fall back to the remote-command resource strings, so a bare
				// LockOutUser message still explains itself.
				if (msgtitle == null) {
					msgtitle = _hostActivity.getResources().getString(
							R.string.ADMINISTRATOR_REMOTE_CMD_TITLE);
				}
				if (msgbody == null) {
					msgbody = _hostActivity.getResources().getString(
							R.string.ADMINISTRATOR_REMOTE_CMD_LOGOUT_MSG);
				}
				// The blocking dialog is shown first, then the stored "initialized" flag is
				// cleared and logoffApplication starts a thread that relaunches the app and kills
				// this process.
				RuntimeDialogs.displayBlockingInfo(_hostActivity, msgtitle, msgbody);
				markApplicationAsNotInitialised();
				logoffApplication();
				break;
			}
			case UIThreadHandledEvents.DisplayMessage: {
				String warningtitle = msg.getData().getString("warningtitle");
				String warningtext = msg.getData().getString("warningtext");
				if (warningtitle != null && warningtext != null) {
					RuntimeDialogs.displayWarning(_hostActivity , warningtitle, warningtext, false, 0, null);
				}
				break;
			}
			// Unlike ShowToastMessage, this case shows nothing when the text is missing, and
			// always uses the long duration.
			case UIThreadHandledEvents.DisplayConnectivityMessage: {
				String toastmsgbody = msg.getData().getString("msgbody");
				if (toastmsgbody != null) {
					Toast toast = Toast.makeText(_hostActivity, toastmsgbody,Toast.LENGTH_LONG);
					toast.show();
				}
				break;
			}
			// Unlike DisplayConnectivityMessage, a null text is passed straight to Toast.
			case UIThreadHandledEvents.ShowToastMessage: {
				String toasttext = msg.getData().getString("toasttext");
				boolean toastlengthlong = msg.getData().getBoolean("toastlengthlong");
				Toast toast = Toast.makeText(_hostActivity, toasttext, toastlengthlong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				toast.show();
				break;
			}
			case UIThreadHandledEvents.ShowUploadFileMessage: {
				// When the pending-uploads page is already the top scope the dialog is skipped;
				// the comparison ignores case.
				if(StringUtils.equalsIgnoreCase(getCurrentScope(), "CGO.PendingUploads")) {
					Timber.d("UIThreadHandledEvents.ShowUploadFileMessage :already in page - not showing");
					return;
				}
				RuntimeDialogs.OnDismissListener confirmDialogListener = new RuntimeDialogs.OnDismissListener() {
					
					@Override
					public void onVersionDialogDismiss(boolean getVersionNow) {}
					@Override
					public void onDialogCancelled() {}
					@Override
					public void onConfirmDialogDismiss(boolean confirmed) {
						if(!confirmed){
							executeAction("", "cgo:openPage(CGO.PendingUploads)", null);
						}
					}

					@Override
					public void onAlertDialogDismiss(int callerId, boolean abortApplication) {}
				};
				// Arguments are the host activity, title, message, listener, a flag, and the two
				// button labels, OK and the show-uploads label.
				RuntimeDialogs.displayConfirmation(_hostActivity, _hostActivity.getString(R.string.INFO), _hostActivity.getResources().getString(R.string.NEW_FILES_ADDED_TO_UPLOAD_LIST), confirmDialogListener, true, _hostActivity.getResources().getString(R.string.OK), _hostActivity.getString(R.string.SHOW_UPLOADS_PAGE));
				break;
			}
			// A mandatory client update: the user is told, and only choosing to update now stores
			// the update state and broadcasts the update intent.
			case UIThreadHandledEvents.DisplayNewMandatoryClientUpdate: {
				final String clientUpdateUrl = msg.getData().getString("updateurl");
				
				RuntimeDialogs.OnDismissListener dialogListener = new RuntimeDialogs.OnDismissListener() {
					@Override
					public void onVersionDialogDismiss(boolean getVersionNow) {
						if (getVersionNow) {
							 // The pending-update state is written with commit, which writes
							 // synchronously, so the receiver of the broadcast sent next can
							 // already read the critical flag, the URL and the version in use
							 // before the update.
							 SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
					         SharedPreferences.Editor settingsEditor = appPreferences.edit();
					         String currentClientVersion = appPreferences.getString("clientversion", "");
					         settingsEditor.putString("clientversionbeforeupdate", currentClientVersion);
					         settingsEditor.putBoolean("clientupdatepending", true);
					         settingsEditor.putBoolean("clientupdatiscritical", true);
					         settingsEditor.putString("clientupdaturl" , clientUpdateUrl);
					         settingsEditor.commit();
					 
					         Intent updateIntentAction = new Intent(_hostActivity.getString(R.string.intent_client_update_intent));
					         updateIntentAction.putExtra("updateurl" , clientUpdateUrl);
					         // Setting the package limits delivery of the broadcast to receivers
					         // in this application.
					         updateIntentAction.setPackage(_hostActivity.getPackageName());
					         _hostActivity.sendBroadcast(updateIntentAction);
						}
					}
					@Override
					public void onDialogCancelled() {
					}
					@Override
					public void onConfirmDialogDismiss(boolean confirmed) {}
					@Override
					public void onAlertDialogDismiss(int callerId, boolean abortApplication) {}
				};
				String newClientAvailable = _hostActivity.getResources().getString(R.string.A_CRITICAL_CLIENT_UPDATE_IS_PRESENT);
				RuntimeDialogs.displayNewVersionAvailable(_hostActivity, _hostActivity.getString(R.string.NEW_CLIENT_VERSION_TITLE) , newClientAvailable,
			    			dialogListener , false);
				break;
			}
				
			// Same flow as the client update, but only the URL is sent with the broadcast and no
			// preferences are stored.
			case UIThreadHandledEvents.DisplayNewMandatoryIrisUpdate: {
				final String irisUpdateUrl = msg.getData().getString("updateurl");
				RuntimeDialogs.OnDismissListener confirmDialogListener = new RuntimeDialogs.OnDismissListener() {
					@Override
					public void onVersionDialogDismiss(boolean getVersionNow) {
						if (getVersionNow) {
							Intent updateIntentAction = new Intent(_hostActivity.getString(R.string.intent_iris_update_intent));
					         updateIntentAction.putExtra("irisupdateurl" , irisUpdateUrl);
					         updateIntentAction.setPackage(_hostActivity.getPackageName());
					         _hostActivity.sendBroadcast(updateIntentAction);
						}
					}
					@Override
					public void onDialogCancelled() {
					}
					@Override
					public void onConfirmDialogDismiss(boolean confirmed) {}
					@Override
					public void onAlertDialogDismiss(int callerId, boolean abortApplication) {}
				};
				
				String alertMessage = _hostActivity.getString(R.string.IRIS_IMPORTANT_UPDATE_NOTIFICATION_TEXT);
    			// The title string is a format resource filled in with the application name.
    			RuntimeDialogs.displayNewVersionAvailable(_hostActivity, 
    					_hostActivity.getString(R.string.IRIS_UPDATE_NOTIFICATION_TITLE,
    							_hostActivity.getString(R.string.app_name)), 
    							alertMessage,
    							confirmDialogListener, false);
				break;
			}
			// Shown for an expired password; the global visibility flag keeps repeated messages
			// from opening the re-entry screen more than once.
			case UIThreadHandledEvents.DisplayLoginScreen: {
				Timber.d("received an expired password status...will attempt to display the password entry dialog");
				if (!GlobalApplicationContext.isReEnterPasswordDialogVisible()) {
					GlobalApplicationContext.setReEnterPasswordDialogIsVisible(true);
					// The push channel is shut down by broadcast before the password screen opens.
					Intent siDisablePush = new Intent();
					siDisablePush.setAction(_hostActivity.getString(R.string.intent_shutdown_push_channel));
					GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(siDisablePush);
					Intent dialogIntent = new Intent(GlobalApplicationContext.getGlobalApplicationContext(),ReEnterPasswordActivity.class);
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					Activity curAct = GlobalApplicationContext.getCurrentActivity();
					Timber.d("DisplayLoginScreen() => got as current activity :" + ((curAct == null) ? "null" :curAct.getClass().getName()));
					// Started from the current activity, so no new-task flag is needed; the logged
					// activity and the one used are both read from GlobalApplicationContext.
					GlobalApplicationContext.getCurrentActivity().startActivity(dialogIntent);
				}
				break;
			}
			// Same pattern as DisplayLoginScreen, but the push channel is left running.
			case UIThreadHandledEvents.DisplayLockScreen: {
				if(_ignoreLockCommands) {
					return;
				}
				Timber.d("received a lock screen command ...will attempt to display the pin entry dialog");
				if (!GlobalApplicationContext.isUnlockApplicationDialogVisible()) {
					GlobalApplicationContext.setUnlockApplicationDialogIsVisible(true);
					Intent dialogIntent = new Intent(GlobalApplicationContext.getGlobalApplicationContext(),UnlockApplicationActivity.class);
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					Activity curAct = GlobalApplicationContext.getCurrentActivity();
					Timber.d("DisplayLoginScreen() => got as current activity :" + ((curAct == null) ? "null" :curAct.getClass().getName()));
					GlobalApplicationContext.getCurrentActivity().startActivity(dialogIntent);
				}
				break;
			}
			case UIThreadHandledEvents.DisplayCertificateDialog: {
				Timber.d("trigger Certificate dialog");
				if (!GlobalApplicationContext.isDisplayCertificateDialogVisible()) {
					GlobalApplicationContext.setDisplayCertificateDialogIsVisible(true);
					Intent siDisablePushEnterPass = new Intent();
					siDisablePushEnterPass.setAction(_hostActivity.getString(R.string.intent_shutdown_push_channel));
					GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(siDisablePushEnterPass);
					Intent dialogIntent = new Intent(GlobalApplicationContext.getGlobalApplicationContext(), EnterCertificatePassword.class);
					// These dialogs are started from the application context, and Android requires
					// FLAG_ACTIVITY_NEW_TASK for an activity started from a non-activity context.
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					GlobalApplicationContext.getGlobalApplicationContext().startActivity(dialogIntent);
				}
				break;
			}
			case UIThreadHandledEvents.DisplayChangePasswordDialog: {
				Timber.d("trigger Change Password dialog");
				if (!GlobalApplicationContext.isChangePasswordDialogVisible()) {
					GlobalApplicationContext.setChangePasswordDialogIsVisible(true);
					Intent siDisablePushChangePass = new Intent();
					siDisablePushChangePass.setAction(_hostActivity.getString(R.string.intent_shutdown_push_channel));
					GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(siDisablePushChangePass);
					Intent dialogIntent = new Intent(GlobalApplicationContext.getGlobalApplicationContext(), ChangePassword.class);
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The allowcancel extra defaults to false, so unless the sender says otherwise
					// the password change cannot be dismissed.
					dialogIntent.putExtra("allowcancel", msg.getData().getBoolean("allowcancel", false));
					GlobalApplicationContext.getGlobalApplicationContext().startActivity(dialogIntent);
				}
				break;
			}
			// Unlike the password and token dialogs, the passphrase dialog does not shut down the
			// push channel first.
			case UIThreadHandledEvents.DisplayChangePassphraseDialog: {
				Timber.d("trigger Change Passphrase dialog");
				if (!GlobalApplicationContext.isChangePassphraseDialogVisible()) {
					GlobalApplicationContext.setChangePassphraseDialogIsVisible(true);
					Intent dialogIntent = new Intent(GlobalApplicationContext.getGlobalApplicationContext(), ChangePassphrase.class);
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					dialogIntent.putExtra("allowcancel", msg.getData().getBoolean("allowcancel", false));
					GlobalApplicationContext.getGlobalApplicationContext().startActivity(dialogIntent);
				}
				break;
			}
				
			case UIThreadHandledEvents.DisplayTokenDialog: {
				Timber.d("trigger enter token");
				if (!GlobalApplicationContext.isTokenDialogVisible()) {
					GlobalApplicationContext.setTokenDialogVisible(true);
					Intent siDisablePushEnterPass = new Intent();
					siDisablePushEnterPass.setAction(_hostActivity.getString(R.string.intent_shutdown_push_channel));
					GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(siDisablePushEnterPass);
					Intent dialogIntent = new Intent(GlobalApplicationContext.getGlobalApplicationContext(), EnterToken.class);
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					dialogIntent.putExtra("allowcancel", msg.getData().getBoolean("allowcancel", false));
					GlobalApplicationContext.getGlobalApplicationContext().startActivity(dialogIntent);
				}
				break;
			}
				
			case UIThreadHandledEvents.StartHeaderProgressBar:
				_nativeServiceProvider.startProgressBar();
				break;
				
			case UIThreadHandledEvents.StopHeaderProgressBar:
				_nativeServiceProvider.stopProgressBar();
				// Besides the header bar, the top page's own progress indicators are stopped; an
				// empty stack or a null page is skipped.
				if (!_scopeInfo.empty() && _scopeInfo.peek().getPage() != null) {
					_scopeInfo.peek().getPage().stopProgressIndicators();
				}
				break;
				
			}
		}
	};
	
	/**
	 * Attached to inFromRightAnimation, so every forward slide ends with the page-loaded event for
	 * whatever page is then on top of the stack.
	 */
	Animation.AnimationListener newPageDisplayed  = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationEnd(Animation animation) {
			sendPageLoadedEvent();
		}
	};
	
	/**
	 * Attached to inFromLeftAnimation, so a backward slide ends by telling the new top page it was
	 * returned to.
	 */
	Animation.AnimationListener previousPageDisplayed  = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationEnd(Animation animation) {
			sendReturnedBackToPageEvent();
		}
	};
	
	/**
	 * Creates a fresh indicator for the host activity each time it is not in use; a second request
	 * while one is showing is ignored rather than queued.
	 */
	private void showProgressDialog(String progresstext) {
		if (!_isContextAttached || _isShutingDown) {
			return;
		}
		
		if (_progressIndicatorIsInUse) {
			return;
		}
		
		_progressIndicator = new ProgressIndicator(_hostActivity);
		_progressIndicatorIsInUse = true;
		_progressIndicator.showProgressDialog(progresstext);
	}
	
	/**
	 * Does nothing when no indicator exists, so extra dismiss messages are harmless; clearing the
	 * in-use flag lets the next request show a new one.
	 */
	private void dismissProgessDialog() {
		if (_progressIndicator != null) {
			_progressIndicator.dismiss();
			_progressIndicator = null;
			_progressIndicatorIsInUse = false;
		}
	}
	
	/**
	 * Private: instances come only from getVMExecutionContext. Shared services are started here,
	 * so they start again each time a new VM is created after a shutdown.
	 */
	private VirtualMachine() {
		Timber.d("starting vm....");
		_isContextAttached = false;
		//init variables pool always while assigning it to a first usage time. 
		VariablesPool.getInstance();
		_dynamicLibraries = new DynamicLibraryDispatcher();
		_scopeInfo = new Stack<CurrentScopeInfo>();
		_registeredItemsForLiveRefresh = new HashMap<String, ArrayList<LiveRefreshInfo>>();
		_registeredItemsForActivityResultProcessing = new HashMap<String, ActivityResultProcessor>();
		_volatileItemsWatcher = new VolatileItemsWatcher();
		_dbHasBeenClosed = false;
		_dbAccessIsBlocked = false;
		_isShutingDown = false;
		_progressIndicatorIsInUse = false;
		_simpleNotificationsId = NotificationIdentifiersPool.VMSimpleNotifications;
		// The instance is published before the startup steps below, so code reached from them that
		// asks getVMExecutionContext gets this object instead of creating a second VM.
		_vmInstance = this;
		
		Timber.d("will initVMRuntime ....");
		// initVMRuntime must run first, because readUDVVariables queries the database through _db,
		// which it creates.
		initVMRuntime();
		Timber.d("will readUDVVariables ....");
		readUDVVariables();
		Timber.d("will start pending items displatcher ....");
		OutgoingRequestsQueueDispatcher.getInstance();
		Timber.d("will start upload manager displatcher ....");
		UploadFileManager.getInstance().start();
		
		// One SecurityActions object listens to the application, passphrase and password policies;
		// shutdown unregisters the same object from all three.
		_securityPolicyChangedHandler = new SecurityActions();
		
		SecurityPolicyManager.getInstace().registerApplicationPolicyListener(_securityPolicyChangedHandler);
		SecurityPolicyManager.getInstace().registerPassphrasePolicyListener(_securityPolicyChangedHandler);
		SecurityPolicyManager.getInstace().registerPasswordPolicyListener(_securityPolicyChangedHandler);
	}
	
	
	/**
	 * Builds and posts a status bar notification whose click opens the named class, picks its id,
	 * and records the id so shutdown can cancel it.
	 */
	private void displaySimpleStatusBarNotification(String notificationTitle, String notificationMessage, String targetClassOnClick, boolean suppressound) {
		if (!_isContextAttached || _isShutingDown) {
			return;
		}
		
		Intent intent = new Intent();
		// Without a target class the intent stays empty but is still wrapped into the content
		// PendingIntent.
		if (targetClassOnClick != null) {
			intent.setClassName(GlobalApplicationContext.getGlobalApplicationContext(), targetClassOnClick);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		
		// Request code 0 is shared by these notifications, and FLAG_UPDATE_CURRENT updates a
		// matching existing PendingIntent instead of creating another.
		PendingIntent pendingIntent = PendingIntent.getActivity(_hostActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new NotificationCompat.Builder(_hostActivity)
				.setSmallIcon(R.drawable.go_notification_icon)
				.setTicker(notificationMessage)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(notificationTitle)
				.setContentText(notificationMessage)
				.setContentIntent(pendingIntent)
				.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// With sound suppressed the flags are overwritten to auto-cancel alone, discarding
		// whatever the builder set, and the sound is cleared.
		if (suppressound) {
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.sound = null;
				
		}
		
		int notificationId;
		
		// The LocationUpdate target always uses one fixed id, so repeated tracking notices replace
		// each other instead of piling up.
		if(TextUtils.equals("LocationUpdate", targetClassOnClick)) {
			//location updates has its own notification
			notificationId = NotificationIdentifiersPool.LocationUpdateNotificationId;
		} else {
			notificationId = _simpleNotificationsId;
			_simpleNotificationsId++;
			//get the values back into the allowed range
			_simpleNotificationsId %= NotificationIdentifiersPool.MaximumVMSimpleNotifications; 
		}
		
		NotificationManager notificationManager = (NotificationManager) GlobalApplicationContext.getGlobalApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notification);
		// Shutdown cancels only recorded ids above MaximumCalendarEventNotifications.
		ActiveNotificationsCache.getInstance().addNotification(notificationId);
	}
	
	/**
	 * Uses commit, which writes synchronously, so the cleared flag is on disk before
	 * logoffApplication kills the process.
	 */
	private void markApplicationAsNotInitialised() {
		SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),"AppData", Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = appPreferences.edit();
		settingsEditor.putBoolean("initialized", false);
		settingsEditor.commit();
	}
	
	/**
	 * Runs on a new thread: it tears down push, notifications and storage, schedules a relaunch
	 * one second ahead with a relogin extra, then kills this process.
	 */
	private void logoffApplication() {
		Thread t = new Thread() {
            @Override
            public void run() {
                GlobalApplicationContext.unbindAllPushServiceActiveBindings();
                
                Intent pushServiceConsumerIntent = new Intent(GlobalApplicationContext.getGlobalApplicationContext(),PushSynchronizationService.class);
                GlobalApplicationContext.getGlobalApplicationContext().stopService(pushServiceConsumerIntent);

                //also remove all Notifs from the notification bar
                GlobalApplicationContext.getGlobalApplicationContext();
				NotificationManager notificationManager = (NotificationManager) GlobalApplicationContext.getGlobalApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

                // The databases are closed and further access blocked before the process is
                // killed.
                VirtualMachine.this.closeDatabases();
                VirtualMachine.this.getNativeServiceProvider().blockDbAccess();
                Intent relaunchIntent = VirtualMachine.this.getContext().
                getApplicationContext().
                getPackageManager().
                getLaunchIntentForPackage(VirtualMachine.this.getContext().getApplicationContext().getPackageName());
                // The relaunched launcher activity can read relogin to tell this restart from a
                // normal start.
                relaunchIntent.putExtra("relogin", true);
                int relaunchRequestCode = 0; 
                PendingIntent relaunchPendingIntent = PendingIntent.getActivity(VirtualMachine.this.getContext(), relaunchRequestCode,
                relaunchIntent, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager mgr = (AlarmManager)VirtualMachine.this.getContext().getSystemService(Context.ALARM_SERVICE);
                // The alarm must be set before killProcess below, since nothing in this process
                // runs afterwards; RTC does not wake the device.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, relaunchPendingIntent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
        t.start();

	}
	
	/**
	 * Returns an execution context instance to be used in other parts of the applications to gain access to the virtual machine functionalities
	 * singleton pattern to be used.
	 * @return an execution context that makes possible to execute actions and create blocks from VM
	 */
	public static VirtualMachineExecutionContext getVMExecutionContext() {
		// After shutdown clears the instance, the next call builds a new VM and repeats all
		// constructor startup work.
		if (_vmInstance == null) {
			_vmInstance = new VirtualMachine();
		}
		return _vmInstance;
	}
	
	/**
	 * attaches the VM to the current running host context, provided by an application executable.
	 * @param hostActivity the activity providing the context
	 */
	public void attachRunTimeContext(Activity hostActivity,NativeServiceProvider nativeServiceProvider) {
		_hostActivity = hostActivity;
		_nativeServiceProvider = nativeServiceProvider;
		// Until this is set, run, the navigation methods and the handler do nothing.
		_isContextAttached = true;
	}

	/**
	 * Clears the activity and provider references; later UI calls return early through the
	 * attachment checks.
	 */
	public void detachRunTimeContext() {
		_hostActivity = null;
		_nativeServiceProvider = null;
		_isContextAttached = false;
	}
	
	/**
	 * returns true if this class has an active instance.
	 * @return boolean value
	 */
	public static boolean hasInstance() {
		return (_vmInstance != null);
	}

	/**
	 * Created on the first run when V2 features are supported, and stopped and cleared during
	 * shutdown.
	 */
	private HttpServer _httpServer;
	private SecurityActions _securityPolicyChangedHandler;
	
	/**
	 * Finds a free TCP port by binding a ServerSocket to port 0, which asks the system for any
	 * free port, stores that port in ConnectivitySelector, then closes the socket so HttpServer
	 * can bind it.
	 */
	private void getServerSocket() {
		ServerSocket serverSocket=null;
		int trials= 0;
		// Attempts run while trials is at most HTTP_PORT_RETRIES, so a retry count of 2 gives up
		// to 3 attempts; if all fail the stored port is left unchanged.
		while(trials <= ConnectivitySelector.HTTP_PORT_RETRIES){
			try {
				serverSocket = new ServerSocket(0);
				break;
			} catch (IOException e) {
			}
			trials = trials + 1;
		}
		if((serverSocket!=null) && serverSocket.isBound()){
			try {
				ConnectivitySelector.setHTTPListeningPort(serverSocket.getLocalPort());
				serverSocket.close();
			} catch (IOException e) {
			}
			Timber.d("Port for the internal server to use -> "+ConnectivitySelector.getHTTPListeningPort());
		}
	}
	
	/**
	 * runs the application that is loaded in this virtual machine. Requesting this make the host of the vm to execute.
	 */
	public void run() {
		// Starting the application needs an attached context and a flipper from setVMScreenView,
		// because the startup page view is added to it.
		if (!_isContextAttached || _isShutingDown) {
			return;
		}
		try {
			// Registers this VM for location callbacks; shutdown removes the registration.
			LocationUpdater.getInstance().registerListener(this);
			
			// The descriptor is rebuilt on every run and fills its page cache before any page
			// description is read.
			_irisApplicationDescriptor = new IrisApplicationDescriptor(_hostActivity);
			_irisApplicationDescriptor.createIrisPagesCache();
			if (CompilationConfiguration.isV2FeaturesSupported()) {
				try {
					// The server is created only once per VM; an exception while finding a port or
					// starting it is printed and the run goes on without it.
					if (_httpServer == null) {
						getServerSocket();
						_httpServer = new HttpServer(ConnectivitySelector.getHTTPListeningPort());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String startupPageId = getStartupPageName();
			
			String pageDescription = _irisApplicationDescriptor.getPageDescription(startupPageId);
 
			try {
				// The startup page is normally a menu grid built from the page description;
				// white-label builds use an empty menu page titled with the app name instead.
				MenuCreator menuCreator = MenuCreator.create(_hostActivity, pageDescription);
				ApplicationPage startupPage;
				if (CompilationConfiguration.isSomeWhiteLabelApplication()) {
					startupPage = new MenuBlankPage(_hostActivity.getString(R.string.app_name), new ArrayList<>());
				} else {
					startupPage = new MenuGridPage(startupPageId,menuCreator.getMenuItems());
				}
				startupPage.createView(_hostActivity, _irisApplicationDescriptor.getPageDescription(startupPageId), _vmInstance);
				_screen.addView(startupPage.getView());
				// The startup page becomes stack entry 0 and the first flipper child, which the
				// navigation methods treat as home.
				_scopeInfo.push(new CurrentScopeInfo(startupPage));
	
				// App-zone builds title the screen with the app name rather than the page title.
				if (CompilationConfiguration.isAppZone()) {
					setTitle(_hostActivity
							.getString(R.string.app_name));
				} else {
					setTitle(startupPage.getTitle());
				}
				
				changeScreenOrientation(startupPage.getRequiredOrientation());
				
				startupPage.onLoadFinished();
				hideSplashImage();
			} catch (Exception e) {
				// Any failure in the menu path lands here and uses the descriptor's own startup
				// page. Because && binds tighter than ||, a blank menu page replaces it when it is
				// null, or when it is not an HTMLHostPage in a white-label build.
				ApplicationPage startupPage = _irisApplicationDescriptor.getStartupPage();
				// null: the startup page is an activity of its own, started over a blank page
				if (startupPage == null || !(startupPage instanceof HTMLHostPage) && CompilationConfiguration.isSomeWhiteLabelApplication()) {
					startupPage = new MenuBlankPage(startupPageId, new ArrayList<>());	
				}
				startupPage.createView(_hostActivity, _irisApplicationDescriptor.getPageDescription(startupPageId), _vmInstance);
				_screen.addView(startupPage.getView());
				_scopeInfo.push(new CurrentScopeInfo(startupPage));
				setTitle(startupPage.getTitle());
				changeScreenOrientation(startupPage.getRequiredOrientation());
			
				startupPage.onLoadFinished();
				// An HTMLHostPage keeps the splash image up here; it is hidden later, when the
				// first page is shown by showNextPageInViewFlipper.
				if (! (startupPage instanceof HTMLHostPage)) {
					hideSplashImage();
				}
			}
			
			// 1 stands for a wifi connection and 0 for anything else, including no connection.
			int connectionType = 0;
			
			if (ConnectivityInfo.getConnectionType().equals("wifi")) connectionType = 1;
			
			
			 PendingActionJobQueue.getInstance().startService(ConnectivityInfo.hasNetworkConnectivity(),connectionType);
		     PendingActionJobQueue.getInstance().registerForNetworkUpdates();
		     // The location tracking policy is read from the AppData preferences; tracking starts
		     // only when it is enabled.
		     boolean  isLocationTrackingRequired =  DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE).getBoolean("security.locationtrackingenabled", false);
		     
		     if (isLocationTrackingRequired) {
		    	 startLocationUpdates();
		     }
		} catch (Exception e) {
			if (CompilationConfiguration.isLoggingEnabled()) {
				e.printStackTrace();
			}
			// Any other startup failure is shown as an error dialog with abort set to true.
			displayRunTimeErrorMessage("Application error", e.getMessage(), true);
		}
	}
	
	/**
	 * Expects the host layout to contain a view with the splash id.
	 */
	private void hideSplashImage() {
		ImageView splash = (ImageView) _hostActivity.findViewById(R.id.splash);
		splash.setVisibility(View.GONE);
	}

	/**
	 * Only the local list is cleared; the entries stay in the live-refresh map.
	 */
	private void unregisterAllUDVListeners()
	{
		_udvLiveRefreshItems.clear();
	}
	
	private void readUDVVariables() {
		// Lists the tables of DBCgo whose names match the pattern ending in _UDV.
		String query = "SELECT  tbl_name FROM sqlite_master WHERE  type='table' AND tbl_name LIKE '%_UDV'";
		
		ArrayList<ContentValues> udvTables = databaseExecuteQuery("DBCgo", query);
		// A closed or blocked database yields an empty list here, so no variables are loaded and
		// the UDV list is left as it was.
		if (udvTables == null || udvTables.size() == 0) {
			return;
		}
		
		
		if (_udvLiveRefreshItems != null) {
			//unregister old udv items and create the list for new UDV listeners
			unregisterAllUDVListeners();
		} else {
			_udvLiveRefreshItems = new ArrayList<LiveRefreshInfo>();
		}
		
		for (ContentValues tableRow : udvTables) {
			String tableName = tableRow.getAsString("tbl_name");
			// For a table named A_UDV the storage path is db:DBCgo/A_UDV, the same path a live
			// update for that table is keyed by.
			String localStoragePath = String.format("db:DBCgo/%s", tableName);
			UDVVariables.getInstance().loadUDVVariablesFromTable(localStoragePath);
				
			// The entry has no object id; the marker page id tells notifyForLiveUpdate to reload
			// the table instead of refreshing a page component.
			LiveRefreshInfo udvRefreshInfo = new LiveRefreshInfo(FAKE_PAGE_ID_FOR_UDV_LIVE_UPDATE, null, localStoragePath);
			registerLiveRefreshItem(udvRefreshInfo);
			_udvLiveRefreshItems.add(udvRefreshInfo);
		}
		
		Timber.d("readUDVVariables done....");
	}
	/**
	 * The only place that creates the storage and clears the closed and blocked flags; it runs
	 * once, from the constructor.
	 */
	private void initVMRuntime() {
		_db = new VMDatabaseStorage();
		_dbHasBeenClosed = false;
		_dbAccessIsBlocked = false;
		Timber.d("initVMRuntime done....");
	}
	
	
	@Override
	public boolean isShutingDown() {
		return _isShutingDown;
	}
	
	//default way to exit the application if it is requested by the user or ends at its own.
	public void shutdown(Boolean restart) {
		Timber.d("shuting down ....");

		// The indicator is disabled before the flag is set, even when there is no instance.
		IndicatorController indicatorController = new IndicatorController();
		indicatorController.disable(); /* Disable indicator */
		
		// Set first so that actions, navigation, registrations and handler messages arriving
		// during the steps below return early.
		_isShutingDown = true;
		if (_vmInstance == null) {
			return;
		}
		PendingActionJobQueue.getInstance().unregisterForNetworkUpdates();
		PendingActionJobQueue.getInstance().stopService();
		NotificationManager mNotificationManager = (NotificationManager) GlobalApplicationContext.getGlobalApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels one notification by a fixed id before the recorded notifications are handled.
		mNotificationManager.cancel(1248974012);
		LocationUpdater.getInstance().unregisterListener(this);
		LocationUpdater.getInstance().unRegisterLocationServiceListeners();
		
		
		Timber.d("shuting down ....stoping pending queue...");
		// Only stops the dispatcher when one exists, so shutdown does not create one just to stop
		// it.
		if (OutgoingRequestsQueueDispatcher.hasInstance()) {
			OutgoingRequestsQueueDispatcher.getInstance().stop();
		}
		
		Timber.d("shuting down ....stoping pending files...");
		UploadFileManager.getInstance().shutdown();
		Timber.d("shuting down ....saving variables...(will take a while ...)");
		DBStoreDataWorker worker = new DBStoreDataWorker();
		// The worker saves the variables on the thread pool, where a task still running on the
		// serial executor cannot hold it back. Shutdown waits for it before the pool is cleared and
		// the databases are closed.
		worker.executeOnExecutor(DBStoreDataWorker.THREAD_POOL_EXECUTOR, new Integer[0]);
		try {
			// Blocks until the worker finishes; its exceptions are swallowed, so a failed save
			// does not stop shutdown.
			worker.get();
		} catch (Exception e) {
		}
		Timber.d("shuting down ....celaring in mem variables...");
		// The in-memory variables are cleared only after the save above has completed.
		VariablesPool.getInstance().clear();
		Timber.d("shuting down ....closing databases...");
		closeDatabases();
		
		Timber.d("shuting down ....blocking databases...");
		if (_nativeServiceProvider != null) {
			_nativeServiceProvider.blockDbAccess();
		}
		
		GlobalApplicationContext.getGlobalApplicationContext();
		NotificationManager notificationManager = (NotificationManager) GlobalApplicationContext.getGlobalApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		ArrayList<Integer> activeNotifications = ActiveNotificationsCache.getInstance().getActiveNotifications();
		
		// Recorded ids at or below MaximumCalendarEventNotifications stay in the status bar; ids
		// above it are cancelled.
		for (Integer notificationId : activeNotifications) {
			if (notificationId > NotificationIdentifiersPool.MaximumCalendarEventNotifications) {
				notificationManager.cancel(notificationId);
			}
		}
		
		BackgroundUpdater.getInstance().resetState();
		
		Timber.d("shuting down ....waiting a bit...");
		try {
			// Pauses this thread 1.5 seconds before closing the databases a second time.
			Thread.sleep(1500);
		} catch (InterruptedException e1) {
		}
		
		Timber.d("shuting down ....reclosing databases...");
		closeDatabases();
		
		ApplicationV2Context.getInstance().onApplicationExit();
		ApplicationV2Context.getInstance().terminate();

		// The server is stopped only in V2 builds, matching where run created it; errors are
		// printed and shutdown continues.
		if (CompilationConfiguration.isV2FeaturesSupported()) {
			try {
				if (_httpServer != null) {
					_httpServer.stop();
					_httpServer = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		SecurityPolicyManager.getInstace().unRegisterApplicationPolicyListener(_securityPolicyChangedHandler);
		SecurityPolicyManager.getInstace().unRegisterPassphrasePolicyListener(_securityPolicyChangedHandler);
		SecurityPolicyManager.getInstace().unRegisterPasswordPolicyListener(_securityPolicyChangedHandler);
		
		// After these fields are nulled, methods that use them without checking, such as
		// startProgressBar, cannot be used on this instance.
		_uiThreadExecutionHandler = null;
		_dynamicLibraries = null;
		_scopeInfo.clear();
		_scopeInfo = null;
		_registeredItemsForLiveRefresh.clear();
		_registeredItemsForLiveRefresh = null;
		_registeredItemsForActivityResultProcessing.clear();
		_registeredItemsForActivityResultProcessing = null;
		_volatileItemsWatcher.terminate();
		_volatileItemsWatcher = null;
		// Clearing the singleton makes hasInstance false and lets getVMExecutionContext build a
		// new VM.
		_vmInstance = null;
		Timber.d("shuting down complete!");
		// A restart does not relaunch directly: it posts a sticky bus event tagged for the
		// app-zone or security settings screen, whose subscriber acts on the restart action.
		if(restart) {
			Bundle curBundle = new Bundle();
			curBundle.putString("action", "restart");
			curBundle.putString("from", "VirtualMachine");
			EventBus.getDefault().postSticky(new BasicBusEvent.Builder().
					setTag((CompilationConfiguration.isAppZone() ? "AppZoneSettingsActivity" : "SettingsSecurityActivity")).
					setArgs(curBundle).
					build());
			Timber.d("VM - Sending restart bus event...");
		}
	}
	
	
	/**
	 * sets the view flipper to control the pages that display set.
	 */
	public void setVMScreenView(ViewFlipper vmScreen) {
		_screen = vmScreen;
	}

	
	/**
	 * Both views are required by disableScreen and enableScreen, which otherwise do nothing.
	 */
	public void setVMLoadingScreenView(InterceptingFrameLayout rootScreen, RelativeLayout loadingScreen) {
		_rootScreen = rootScreen;
		_loadingScreen = loadingScreen;
	}
	
	/**
	 * Shows the loading overlay and makes the root swallow touches while a deferred page loads;
	 * showNextPageInViewFlipper reverses this through enableScreen.
	 */
	private synchronized void disableScreen() {
		if (_screen == null || _screen.getCurrentView() == null
				|| _rootScreen == null
				|| _loadingScreen == null) {
			return;
		}
		
		_rootScreen.setShouldInterceptTouchEvents(true);
		_loadingScreen.setVisibility(View.VISIBLE);
		// Refreshes the options menu so it can reflect the loading state; isLoadingAPage reads the
		// overlay visibility.
		_hostActivity.invalidateOptionsMenu();
	}

	public synchronized void enableScreen() {
		if (_screen == null || _screen.getCurrentView() == null
				|| _rootScreen == null
				|| _loadingScreen == null) {
			return;
		}
		
		_rootScreen.setShouldInterceptTouchEvents(false);
		_loadingScreen.setVisibility(View.GONE);
		_hostActivity.invalidateOptionsMenu();
	}

	/**
	 * True only while the overlay is visible, so it also answers false before
	 * setVMLoadingScreenView has been called.
	 */
	public synchronized boolean isLoadingAPage() {
		return _loadingScreen != null && _loadingScreen.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Starts one full parent width to the right and slides to its place in 300 ms, speeding up;
	 * its listener fires the page-loaded event.
	 */
	private Animation inFromRightAnimation() {

		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(300);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		inFromRight.setAnimationListener(newPageDisplayed);
		return inFromRight;
	}

	/**
	 * Paired with inFromRightAnimation: the old page leaves one parent width to the left, without
	 * a listener.
	 */
	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(300);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	/**
	 * Enters from one parent width to the left; its listener fires the returned-to-page event.
	 */
	private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(300);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		inFromLeft.setAnimationListener(previousPageDisplayed);
		return inFromLeft;
	}

	/**
	 * The out half of a backward move, leaving to the right, without a listener.
	 */
	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(300);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
	
	/**
	 * context of execution is usually the activity of the executing code
	 * @return context of execution
	 */
	@Override
	public Context getContext() {
		return _hostActivity;
	}
	
	
	/**
	 * execute an action given a current scope/page id and an action description.
	 * @param currentScope the currentscope/page id
	 * @param action the string encoded action.
	 * @param expressionReplaceableItems set of already evaluated items.
	 * @return return value of the action.
	 */
	@Override
	public Object executeAction(String currentScope, String action,ReplaceableItemsCollection expressionReplaceableItems) {
		// During shutdown no library runs and the empty string is returned, the same value callers
		// get after any failure.
		if (_isShutingDown) {
			return "";
		}
		
		try {
			return _dynamicLibraries.execute(this, currentScope, action ,expressionReplaceableItems);
		} catch (RunTimeMethodNotFoundException e) {
			displayRunTimeErrorMessage("Application error", e.getMessage(), false );
		} catch (LibraryNotFoundException e) {
			displayRunTimeErrorMessage("Application error", e.getMessage(), false );
		} catch (RunTimeMethodExecutionException e) {
			displayRunTimeErrorMessage("Application error", e.getMessage(), false );
		} catch (ActivityNotFoundException e) {
			// A missing SMS handler is recognised by the MMS/SMS type text in the exception
			// message and gets a short toast instead of an error dialog.
			String message = e.getMessage();
			if (message.contains("typ=vnd.android-dir/mms-sms")) {
				Toast toast = Toast.makeText(_hostActivity, R.string.no_sms_client, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				displayRunTimeErrorMessage("Application error", message, false );
			}
		} catch (Exception e) {
			displayRunTimeErrorMessage("Application error", e.getMessage(), false );
		}
		
		return "";
	}
	
	
	/**
	 * executes a compiled action against the virtual machine helper libraries.
	 * @return a generic return value based on how the action is described, or an empty string on failure.
	 */
	@Override
	public Object executeAction(CompiledAction action) {
		// A null action returns the empty string before anything else happens.
		if (action == null) {
			return "";
		}
		if (_isShutingDown) {
			return "";
		}
		// The rating counter is bumped before execution, so it counts attempts, failed ones
		// included.
		RatingHelper.get(GlobalApplicationContext.getGlobalApplicationContext()).increment();
		try {
			return _dynamicLibraries.execute(this, action);
		} catch (RunTimeMethodNotFoundException e) {
			displayRunTimeErrorMessage("Application error", e.getMessage(), false );
		} catch (LibraryNotFoundException e) {
			displayRunTimeErrorMessage("Application error", e.getMessage(), false );
		} catch (RunTimeMethodExecutionException e) {
			displayRunTimeErrorMessage("Application error", e.getMessage(), false );
		} catch (Exception e) {
			displayRunTimeErrorMessage("Application error", e.getMessage(), false );
		}
		return "";
	}
	
	/**
	 * Forwards a lazy evaluation request to the page matching the execution scope of the action.
	 * @param action the action whose execution scope selects the page.
	 */
	@Override
	public void performLazyEvaluation(CompiledAction action) { 
		if (action != null && action.hasParameters() && 
				action.getShadowParameters().ExecutionScope != null) {
			ApplicationPage pageForLazyEvaluation = getPageFromScope(action.getShadowParameters().ExecutionScope);
			if (pageForLazyEvaluation != null) {
				pageForLazyEvaluation.performLazyEvaluation(action);
			}
		}
	}
	
	/**
	 * Notifies the virtual machine that a back button has been pressed. A back button press means 'Back to the previous page'
	 * @return the resulting navigation state of the screen stack.
	 */
	@Override
	@SuppressLint("NewApi")
	public ScreenNavigationState backPressed(boolean hardwareBack) {
		if (!_isContextAttached) {
			return ScreenNavigationState.ScreenStackEmpty;
		}
		
		if (_isShutingDown) {
			return ScreenNavigationState.ScreenStackEmpty;
		}
		
		// Displayed child above 0 means a page other than home is visible.
		if (_screen.getDisplayedChild() > 0) {
			stopProgressBar();
			
			// In app-zone builds the first page above home is the app itself: an HTMLHostPage may
			// consume the press, otherwise going back returns to home and reports that the app was
			// last.
			if (CompilationConfiguration.isAppZone() && _screen.getDisplayedChild() == 1) {
				ApplicationPage topPage = _scopeInfo.peek().getPage();
				if (topPage != null 
					&& topPage instanceof HTMLHostPage
					&& ((HTMLHostPage) topPage).backPressed(hardwareBack)) {
					//dont return to app zone if back pressed works
					return ScreenNavigationState.ScreenRemainedTheSame;
				}
				
				returnToHomeScreen();
				return ScreenNavigationState.ScreenAppLast;
			} 
			
			ApplicationPage topPage = _scopeInfo.peek().getPage();
			
			// Any page may consume the press, for example to close something it shows, leaving the
			// screen unchanged.
			if (topPage.backPressed()) {
				return ScreenNavigationState.ScreenRemainedTheSame; 
			}
			
			// Steps back one counted page; pages marked discard-after-display are skipped by
			// findTargetPageIndex.
			int targetPageindex = findTargetPageIndex(1);
			returnToPageWithIndex(targetPageindex);

			_hostActivity.invalidateOptionsMenu();
			
			return ScreenNavigationState.ScreenDisplayed;
		} else if (_screen.getDisplayedChild() == 0) {
			stopProgressBar();
			if (!_scopeInfo.empty()) {
				ApplicationPage topPage = _scopeInfo.peek().getPage();
				if (topPage instanceof HTMLHostPage
					&& ((HTMLHostPage) topPage).backPressed(hardwareBack)) {
					return ScreenNavigationState.ScreenRemainedTheSame;
				}
				_hostActivity.invalidateOptionsMenu();
			}
			
			return ScreenNavigationState.FirstScreenPopped;
		}

		_hostActivity.invalidateOptionsMenu();
		
		return ScreenNavigationState.FirstScreenPopped;
	}

	/**
	 * Clears the fullscreen window flag and shows the action bar; any failure, such as a missing
	 * action bar, is only logged.
	 */
	private void showStatusAndActionBar() {
		try {
			if (_hostActivity instanceof Activity) {
				Activity activity = _hostActivity;

				WindowManager.LayoutParams attrs = activity.getWindow()
						.getAttributes();
				// Clears just the FLAG_FULLSCREEN bit, keeping the other window flags.
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				activity.getWindow().setAttributes(attrs);

				ActionBar actionBar = activity.getActionBar();
				actionBar.show();
			}
		} catch (Exception e) {
			Timber.d(e.getMessage());
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void goBackNPages(int numberOfPages) {
		if (!_isContextAttached || _isShutingDown || numberOfPages <= 0) {
			return;
		}
		
		// When the only page is an HTMLHostPage there is nothing to go back to, so the activity is
		// finished.
		if (_scopeInfo != null && _scopeInfo.size() == 1
				&& _scopeInfo.peek().getPage() instanceof HTMLHostPage) {
			Timber.d("First page is a v2 page. Will exit the application.");
			_hostActivity.finish();
		} else {
			
			// Asking to go back as many pages as are above home, or more, returns home; for
			// example 3 when child 2 is displayed.
			if (_screen.getDisplayedChild() <= numberOfPages) {
				returnToHomeScreen();
			} else {
				int targetPageindex = findTargetPageIndex(numberOfPages);
				returnToPageWithIndex(targetPageindex);
			}
			
			_hostActivity.invalidateOptionsMenu();
		}
	}
	
	/**
	 * Using the {@link #_scopeInfo} and {@link #_screen} object to find the correct
	 * page index to which the app must be sent in the case of a <b>goBackNPages</b> function call.
	 * Pages that are discarded after display are not counted.
	 * @param targetIndex the requested number of pages that user wants to go back
	 * @return the page index to be loaded, -1 if no page can be targeted
	 */
	private int findTargetPageIndex(int targetIndex) {
		if (targetIndex < 0 
				|| _scopeInfo == null
				|| _scopeInfo.size() <= 1
				|| _screen.getDisplayedChild() == 0) {
			return -1;
		}
		
		// Trace: stack size 4, child 3 displayed, target 2, the page at index 2 discarded: index 2
		// does not count, index 1 brings the target to 1, index 0 to 0, so 0 is returned. A target
		// of 0 never hits zero again in the loop and ends at the i <= 0 exit with 0.
		int requestedPageIndex = _screen.getDisplayedChild();
		int i = _scopeInfo.size() - 1;
		
		do {
			// Reaching the bottom of the stack before enough pages are counted gives home, index
			// 0.
			if (i <= 0) {
				return 0;
			}
			i--;
			requestedPageIndex--;
			if (!_scopeInfo.elementAt(i).getPage()
					.shouldDiscardAfterDisplay()){
				targetIndex--;
			}
		} while (targetIndex != 0);
		return requestedPageIndex;
	}

	@Override
	@SuppressLint("NewApi")
	public void goBackToPageWithScope(String scope) {
		if (!_isContextAttached || _isShutingDown || scope == null || scope.length() == 0 || _scopeInfo == null || _scopeInfo.size() == 0) {
			return;
		}
		
		if (_screen.getDisplayedChild() == 0) {
			return;
		} 
		
		// Searches from the top down for the nearest entry with the scope that is not discarded
		// after display; for [A, B, C] and scope B it stops at index 1, and without a match it
		// returns without moving.
		int requestedPageIndex = _scopeInfo.size();
		do {
			if (requestedPageIndex <= 0) {
				return;
			}
			requestedPageIndex--;
		} while (!StringUtils.equals(scope, _scopeInfo.elementAt(requestedPageIndex).getScope())
				|| _scopeInfo.elementAt(requestedPageIndex).getPage().shouldDiscardAfterDisplay());
		
		returnToPageWithIndex(requestedPageIndex);
		_hostActivity.invalidateOptionsMenu();
	}

	@Override
	@SuppressLint("NewApi")
	public void returnToHomeScreen() {
		if (!_isContextAttached || _isShutingDown) {
			return;
		}

		returnToPageWithIndex(0);
		_hostActivity.invalidateOptionsMenu();
		// App-zone builds also bring up the app-zone activity with the desktop's default app and
		// action, which requires the host activity to be a MainDesktop;
		// overridePendingTransition(0, 0) suppresses the transition animation.
		if (CompilationConfiguration.isAppZone()) {
			_hostActivity.startActivity(new Intent(_hostActivity, AppZoneMainActivity.class)
				.putExtra("appzone_app_default", ((MainDesktop) _hostActivity).getDefaultApp())
				.putExtra("appzone_app_action", ((MainDesktop) _hostActivity).getAppAction()));
			
			_hostActivity.overridePendingTransition(0, 0);
		}
	}

	/**
	 * Pops every scope and clears the flipper; it does not check the attached or shutdown state,
	 * so it needs a non-null stack and flipper.
	 */
	public void cleanUpIfPossible() {
		stopProgressBar();
		while(!_scopeInfo.isEmpty()) {
			CurrentScopeInfo currentScopeInfo = _scopeInfo.peek();

			// Retained scopes come from displayView and reuse the page of the entry below, so that
			// page is cleaned up once, when its own entry is popped.
			if(!currentScopeInfo.shouldRetainScope()) {
				ApplicationPage page = _scopeInfo.peek().getPage();

				page.cleanUpIfPossible();
				if (page instanceof HTMLHostPage) {
					clearBackgroundAsyncTasks();
				}
			}

			_scopeInfo.pop();
		}

		// Views are removed only when a child above 0 is displayed.
		if (_screen.getDisplayedChild() > 0) {
			_screen.removeAllViews();
		}
	}

	@Override
	public void returnToPageWithIndex(int pageNumber) {
		if (!_isContextAttached) {
			return;
		}
		if (pageNumber < 0) {
			return;
		}

		// Returning to the displayed page, or one above it, does nothing.
		if (_screen.getDisplayedChild() <= pageNumber) {
			return;
		}

		if (_screen.getDisplayedChild() > 0) {
			stopProgressBar();

			// Popping before the flipper animates matters: the in-animation's listener calls
			// sendReturnedBackToPageEvent on whatever is then on top. For a stack of 4 and target
			// 1, two entries are popped.
			while (_scopeInfo.size() > pageNumber + 1) {
				CurrentScopeInfo currentScopeInfo = _scopeInfo.peek();
				if(!currentScopeInfo.shouldRetainScope()) {
					ApplicationPage page = _scopeInfo.peek().getPage();
					page.cleanUpIfPossible();
					if (page instanceof HTMLHostPage) {
						clearBackgroundAsyncTasks();
					}
				}
				_scopeInfo.pop();
			}
			
			// A v2 startup page marked discard-after-display cannot be shown again, so going home
			// finishes the activity.
			if (pageNumber == 0 && _scopeInfo != null && _scopeInfo.size() > 0 ) {
				ApplicationPage startupPage = _scopeInfo.elementAt(pageNumber).getPage();
				if (startupPage != null && startupPage.shouldDiscardAfterDisplay() && startupPage.isV2Page()) {
					Timber.d("First page is a v2 page and has set the 'no-history' attribute. Will exit the application.");
					_hostActivity.finish();
					return;
				}
			}
			
			_screen.setInAnimation(inFromLeftAnimation());
			_screen.setOutAnimation(outToRightAnimation());
			_screen.setDisplayedChild(pageNumber);
			// With 4 children and target 1 this removes 2 views starting at index 2, leaving the
			// flipper and the stack the same size.
			_screen.removeViews(pageNumber + 1, _screen.getChildCount() - (pageNumber + 1));
			
			ApplicationPage page = _scopeInfo.peek().getPage();

			_nativeServiceProvider.setTitle(page.getTitle());
			
			// The startup page is always forced back to portrait, whatever orientation it
			// declares.
			if (TextUtils.equals(page.getId(), getStartupPageName())) {
				changeScreenOrientation(ApplicationPage.RequiredOrientation.Portrait);
			} else {
				changeScreenOrientation(page.getRequiredOrientation());
			}
		} 
		
		// For home that is not an HTMLHostPage, the status and action bars are shown again; a
		// failure while looking it up is only printed when logging is enabled.
		try {
			ApplicationPage startupPage = _scopeInfo.elementAt(pageNumber).getPage();
			if (pageNumber == 0 && startupPage != null && !(startupPage instanceof HTMLHostPage))
				showStatusAndActionBar();
		} catch (Exception e) {
			if (CompilationConfiguration.isLoggingEnabled()) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public int getCurrentPageStackNumber() {
		return _scopeInfo.size() - 1;
	}


	@SuppressLint("NewApi")
	@Override
	public void displayPage(ApplicationPage page) {
		if (!_isContextAttached || _isShutingDown) {
			return;
		}
		
		// A ghost page is pushed only while onLoadFinished runs. Trace: stack 1, push gives 2; if
		// loading pushes another page the size becomes 3 and index 1, the ghost, is removed.
		if (page.isGhostPage()) {
			_scopeInfo.push(new CurrentScopeInfo(page));
			int activityStacksize = _scopeInfo.size();
			
			page.onLoadFinished();

			//a ghost page is dropped from the stack if another page was pushed on top of it
			if (_scopeInfo.size() > activityStacksize) {
				_scopeInfo.remove(activityStacksize - 1);
			}
			
			return;
		} 
		
		
		// In this mode the view is added but not flipped to: the screen is disabled, and
		// showNextPageInViewFlipper flips and re-enables it once the page reports it has loaded.
		if (page.isV2Page() && CompilationConfiguration.shouldPerformPageSwichingAfterPageLoaded()) {

			_scopeInfo.push(new CurrentScopeInfo(page));

			disableScreen();
			
			// disableScreen above runs while the previous view is still current, which its
			// current-view check requires.
			_screen.addView(page.getView());
			changeScreenOrientation(page.getRequiredOrientation());
			
			page.onLoadFinished();
		} else {
			
			// The entry is pushed before showNext so the in-animation's page-loaded event reaches
			// this page.
			View view = page.getView();
			_screen.addView(view);

			_scopeInfo.push(new CurrentScopeInfo(page));

			_screen.setInAnimation(inFromRightAnimation());
			_screen.setOutAnimation(outToLeftAnimation());
			_screen.showNext();
	
			changeScreenOrientation(page.getRequiredOrientation());

			setTitle(page.getTitle());
			_hostActivity.invalidateOptionsMenu();
		}
	}

	/**
	 * Portrait and landscape are locked; any other value, null included, lets the system choose.
	 */
	private void changeScreenOrientation(
			ApplicationPage.RequiredOrientation requiredOrientation) {
		if (!_isContextAttached || _isShutingDown) {
			return;
		}

		if (requiredOrientation == ApplicationPage.RequiredOrientation.Portrait) {
			_hostActivity
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (requiredOrientation == ApplicationPage.RequiredOrientation.Landscape) {
			_hostActivity
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			_hostActivity
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@SuppressLint("NewApi")
	public void displayView(View view) {
		if (!_isContextAttached || _isShutingDown) {
			return;
		}

		_screen.addView(view);

		ApplicationPage page = _scopeInfo.peek().getPage();

		CurrentScopeInfo currentScopeInfo = new CurrentScopeInfo(page);
		currentScopeInfo.retainScope(true);

		_scopeInfo.push(currentScopeInfo);
		_screen.setInAnimation(inFromRightAnimation());
		_screen.setOutAnimation(outToLeftAnimation());
		_screen.showNext();

		changeScreenOrientation(page.getRequiredOrientation());

		setTitle(page.getTitle());
		_hostActivity.invalidateOptionsMenu();
	}

	
	/**
	 * returns the id/scope of the current page. This is used to make it possible to run the dynamic libraries on the correct page context.
	 * @return the id/scope of the current page.
	 */
	@Override
	public String getCurrentScope() {
		return _scopeInfo != null && _scopeInfo.size() > 0 ? _scopeInfo.peek().getScope() : "";
	}
	
	@Override
	public ApplicationPage getCurrentPage() {
		return _scopeInfo != null && _scopeInfo.size() > 0 ? _scopeInfo.peek().getPage() : null;
	}	

	@Override
	public String getStartupPageName() {
		return _irisApplicationDescriptor.getStartupPageName();
	}
	
	/**
	 * returns the applicationPages that is before the currently selected and displayed page
	 * @param offsetBehindCurrentPage 0 means the current page. 1 means the first page below (behind) the current, e.tc;
	 * @return An application Page
	 */
	@Override
	public ApplicationPage getPreviousPage(int offsetBehindCurrentPage) {
		// Clamped into the stack: size 4 gives offset 0 as index 3, offset 1 as index 2, offset 6
		// as index 0 and offset -1 as index 3.
		int offsetOfPage = _scopeInfo.size() - offsetBehindCurrentPage - 1;
		
		if (offsetOfPage < 0) {
			offsetOfPage = 0;
		}
		
		if (offsetOfPage >= _scopeInfo.size()) {
			offsetOfPage = _scopeInfo.size() - 1;
		}
		
		return _scopeInfo.elementAt(offsetOfPage).getPage();
	}

	/**
	 * returns the applicationPages that is currently pushed in the stack using its id/scope
	 * @param scope the id/scope of the page to look for
	 * @return An application Page, or null if none matches
	 */
	@Override
	public ApplicationPage getPageFromScope(String scope) {
		ApplicationPage pageToReturn = null;
		if (scope != null) {
			// Searches from the top, ignoring case, so when a page id appears twice the newer page
			// is returned.
			for (int index = _scopeInfo.size() - 1; index >= 0; index -- ) {
				CurrentScopeInfo info = _scopeInfo.elementAt(index);
				if (scope.equalsIgnoreCase(info.getPage().getId())) {
					pageToReturn = info.getPage();
					return pageToReturn;
				}
			}
			Timber.d("Na page found with scope: "+scope);
		}
		
		return pageToReturn;
	}
	
	
	@Override
	public void refreshPage() {
		if (_scopeInfo.peek().getPage() != null) {
			_scopeInfo.peek().getPage().refresh();
		}
	}

	private void sendPageLoadedEvent() {
		if (_scopeInfo.peek().getPage() != null) {
			// HTMLHostPage pages are skipped when switching after load, because in that mode
			// displayPage has already called their onLoadFinished.
			if (!(_scopeInfo.peek().getPage() instanceof HTMLHostPage)
					|| !CompilationConfiguration.shouldPerformPageSwichingAfterPageLoaded()) {
				_scopeInfo.peek().getPage().onLoadFinished();
			}
		}
	}

	private void sendReturnedBackToPageEvent() {
		if (!_scopeInfo.isEmpty()) {
			if (_scopeInfo.peek().getPage() != null) {
				// a page that expires ("expire": 1) is refreshed when it is shown again
				if (_scopeInfo.peek().getPage().shouldRefreshPageOnBack()) {
					_scopeInfo.peek().getPage().refresh();
				}
				_scopeInfo.peek().getPage().onReturnToPage();
				// Broadcasts the page id so components outside the VM can react to the page being
				// shown again.
				Intent pageShownIntent = new Intent();
				pageShownIntent.setAction("gr.selvoro.citrongo.enterprise.client.VM_ON_RETURN_TO_PAGE_EVENT");
				pageShownIntent.putExtra("gr.selvoro.citrongo.enterprise.client.VM_ON_RETURN_TO_PAGE_EVENT_PAGE_NAME", _scopeInfo.peek().getPage().getId());
				GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(pageShownIntent);

				Timber.d("VM reactivated page : "+_scopeInfo.peek().getPage().getId());
			}
		}
	}
	
	@Override
	public IrisApplicationDescriptor getApplicationDescriptor() {
		return _irisApplicationDescriptor;
	}

	@Override
	public String databaseExecuteSQL(String dbname, String statement) {
		// Closed or blocked storage answers with the text DB is closed instead of the statement's
		// result.
		if (_dbHasBeenClosed || _dbAccessIsBlocked) {
			return "DB is closed";
		}
		return  _db.databaseExecuteSQL(dbname, statement);
	}
	
	@Override
	public String databaseExecuteSQL(String dbname,ArrayList<String> statements) {
		if (_dbHasBeenClosed || _dbAccessIsBlocked) {
			return "DB is closed";
		}
		return  _db.databaseExecuteSQL(dbname, statements);
	}

	// The batch forms answer null when the databases are closed.
	@Override
	public ArrayList<String> databaseExecuteSQLTransactional(String dbname, ArrayList<String> statements) {
		if (_dbHasBeenClosed || _dbAccessIsBlocked) {
			return null;
		}
		return _db.databaseExecuteSQLTransactional(dbname, statements);
	}

	@Override
	public ArrayList<String> databaseExecuteSQLStopOnError(String dbname, ArrayList<String> statements) {
		if (_dbHasBeenClosed || _dbAccessIsBlocked) {
			return null;
		}
		return _db.databaseExecuteSQLStopOnError(dbname, statements);
	}

	@Override
	public ArrayList<String> databaseExecuteSQLContOnError(String dbname, ArrayList<String> statements) {
		if (_dbHasBeenClosed || _dbAccessIsBlocked) {
			return null;
		}
		return _db.databaseExecuteSQLContOnError(dbname, statements);
	}

	@Override
	public ArrayList<ContentValues> databaseExecuteQuery(String dbname , String query) {
		// A closed database gives an empty list, so callers iterating the rows see no results.
		if (_dbHasBeenClosed || _dbAccessIsBlocked) {
			return new ArrayList<ContentValues>();
		}
		return _db.executeQuery(dbname, query);
	}

	@Override
	public boolean tableExists(String dbname, String tableName) {
		// Closed storage reports every table as missing.
		if (_dbHasBeenClosed || _dbAccessIsBlocked) {
			return false;
		}
		return _db.tableExists(dbname, tableName);
	}

	@Override
	public void closeDatabases() {
		_db.closeDatabases();
		_dbHasBeenClosed = true;
		_dbAccessIsBlocked = true;
	}

	/**
	 * True only when the top page has an options menu with at least one item.
	 */
	public boolean pageHasOptionsMenu() {
		if (_scopeInfo == null || _scopeInfo.isEmpty()
				|| _scopeInfo.peek().getOptionsMenu() == null) {
			return false;
		}

		return _scopeInfo.peek().getOptionsMenu().getMenuItems().size() != 0;
	}

	/**
	 * Null for an empty stack or a page without a menu, unlike pageHasOptionsMenu, which returns
	 * false.
	 */
	public ArrayList<OptionsMenuItem> getPageOptionsMenu() {
		if (_scopeInfo.isEmpty()) {
			return null;
		}

		return _scopeInfo.peek().getOptionsMenu() != null ? _scopeInfo.peek()
				.getOptionsMenu().getMenuItems() : null;
	}
	
	/**
	 * The item's action text is compiled by the top page and run like any other compiled action;
	 * true means the item had an action.
	 */
	public boolean optionsMenuSelected(int itemId) {
		if (_scopeInfo.peek().getOptionsMenu() != null) {
			String action = _scopeInfo.peek().getOptionsMenu().getMeuItemAction(itemId);
			if (action != null) {
				CompiledAction compiledAction = _scopeInfo.peek().getPage().resolveAction(action);
				executeAction(compiledAction);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Errors raised while detached or shutting down are dropped instead of opening a dialog.
	 */
	private void displayRunTimeErrorMessage(String title , String errorMessage, boolean abort) {
		if (!_isContextAttached || _isShutingDown) {
			return;
		}
		
		RuntimeDialogs.displayError(_hostActivity, title, errorMessage, abort, 0, null);
	}

	@Override
	public void startProgressBar() {
		if (_isShutingDown) {
			return;
		}
		_uiThreadExecutionHandler.sendEmptyMessage(UIThreadHandledEvents.StartHeaderProgressBar);
	}

	@Override
	public void stopProgressBar() {
		if (_isShutingDown) {
			return;
		}
		_uiThreadExecutionHandler.sendEmptyMessage(UIThreadHandledEvents.StopHeaderProgressBar);
	}

	@Override
	public void setTitle(String title) {
		if (!_isContextAttached || _isShutingDown) {
			return;
		}
		_nativeServiceProvider.setTitle(title);
	}

	@Override
	public Set<String> getRegisteredLibrariesNames() {
		// During shutdown an empty set is returned instead of asking the dispatcher.
		return _isShutingDown ? new HashSet<String>() : _dynamicLibraries.getRegisteredLibrariesNames();
	}

	@Override
	public Set<String> getRegisteredLibraryFunctionsNames(String libraryName) {
		return _isShutingDown ? new HashSet<String>() : _dynamicLibraries.getRegisteredLibraryFunctionsNames(libraryName);
	}

	@Override
	public void registerLiveRefreshItem(LiveRefreshInfo refreshInfo) {
		if (_isShutingDown) {
			return;
		}
		
		if (refreshInfo == null || _registeredItemsForLiveRefresh == null) {
			return;
		}
		
		if (!_registeredItemsForLiveRefresh.containsKey(refreshInfo.getLocalStoragePath())) {
			_registeredItemsForLiveRefresh.put(refreshInfo.getLocalStoragePath(), new ArrayList<LiveRefreshInfo>());
		}
		
		ArrayList<LiveRefreshInfo> itemsLinkedToThisStorage = _registeredItemsForLiveRefresh.get(refreshInfo.getLocalStoragePath());
		itemsLinkedToThisStorage.add(refreshInfo);
	}

	@Override
	public void unRegisterLiveRefreshItem(LiveRefreshInfo refreshInfo) {
		if (_isShutingDown) {
			return;
		}
		
		if (refreshInfo == null || _registeredItemsForLiveRefresh == null || !_registeredItemsForLiveRefresh.containsKey(refreshInfo.getLocalStoragePath())) {
			return;
		}
		
		ArrayList<LiveRefreshInfo> itemsLinkedToThisStorage = _registeredItemsForLiveRefresh.get(refreshInfo.getLocalStoragePath());
		if (itemsLinkedToThisStorage.contains(refreshInfo)) {
			itemsLinkedToThisStorage.remove(refreshInfo);
		}

	}

	@Override
	public void notifyForLiveUpdate(String localStoragePath , boolean updateOnlyTheTopLevelView) {
		if (_isShutingDown) {
			return;
		}
		
		if (_registeredItemsForLiveRefresh == null || !_registeredItemsForLiveRefresh.containsKey(localStoragePath)) {
			return;
		}
		
		
		if (updateOnlyTheTopLevelView) {  //applications may request to refresh only the page in focus
			// Only entries belonging to the top scope are refreshed, plus any UDV entries,
			// whatever page is on top.
			String topLevelPageId = getCurrentScope();
			ArrayList<LiveRefreshInfo> registeredItems = _registeredItemsForLiveRefresh.get(localStoragePath);
			
			for (LiveRefreshInfo itemInfo : registeredItems) {
				if (StringUtils.equalsIgnoreCase(itemInfo.getPageId(), topLevelPageId)) {
					ApplicationPage targetPage = getPageFromScope(topLevelPageId);
					if (targetPage != null) {
						RefreshableItem targetObject = targetPage.getPageObjectById(itemInfo.getObjectId());
						if (targetObject != null) {
							targetObject.refreshLocalOnly();
						}
					}
				} else if (StringUtils.equalsIgnoreCase(itemInfo.getPageId(), FAKE_PAGE_ID_FOR_UDV_LIVE_UPDATE)) {
					//this is an UDV request. 
					//It is hard to know which udv variables are in reality linked to which UDV storage so we update all live update for now!
					UDVVariables.getInstance().loadUDVVariablesFromTable(localStoragePath);
				}
			}
		} else { //applications may request to refresh all the views that are in the stack
			// Each scope on the stack is matched against every entry, so a UDV entry reloads its
			// table once per stack entry; with three pages it is reloaded three times.
			ArrayList<LiveRefreshInfo> registeredItems = _registeredItemsForLiveRefresh.get(localStoragePath);
			if (registeredItems.size() == 0 || _scopeInfo == null) {
				return;
			}
			Iterator<CurrentScopeInfo> scopeIterator = _scopeInfo.iterator();
			
			while (scopeIterator.hasNext()) {
				String pageScope = scopeIterator.next().getScope();
				for (LiveRefreshInfo itemInfo : registeredItems) {
					if (StringUtils.equalsIgnoreCase(itemInfo.getPageId(), pageScope)) {
						// getPageFromScope returns the topmost page with that id, so an id present
						// twice on the stack refreshes that page's component each time.
						ApplicationPage targetPage = getPageFromScope(pageScope);
						if (targetPage != null) {
							RefreshableItem targetObject = targetPage.getPageObjectById(itemInfo.getObjectId());
							if (targetObject != null) {
								targetObject.refreshLocalOnly();
							}
						}
					} else if (StringUtils.equalsIgnoreCase(itemInfo.getPageId(), FAKE_PAGE_ID_FOR_UDV_LIVE_UPDATE)) {
						//this is an UDV request. 
						//It is hard to know which udv variables are in reality linked to which UDV storage so we update all live update for now!
						UDVVariables.getInstance().loadUDVVariablesFromTable(localStoragePath);
					}
				}
			}

		}
	}

	
	@Override
	public void registerVolatileRefreshItem(VolatileRefreshInfo refreshInfo) {
		if (_isShutingDown) {
			return;
		}
		
		_volatileItemsWatcher.registerItem(refreshInfo);
	}

	@Override
	public void unRegisterVolatileRefreshItem(VolatileRefreshInfo refreshInfo) {
		if (_isShutingDown) {
			return;
		}
		
		_volatileItemsWatcher.unRegisterItem(refreshInfo);
	}
	
	@Override
	public NativeServiceProvider getNativeServiceProvider() {
		return _nativeServiceProvider;
	}

	@Override
	public void terminateApplication(Boolean restart) {
		shutdown(restart);
	}

	/**
	 * Shuts the virtual machine down and asks the settings screen to start the application again.
	 */
	public void restartApplication() {
		terminateApplication(true);
	}
	
	/**
	 * Maps volatile identifiers to page components; a change refreshes only matching components on
	 * the top page, with a full refresh rather than a local one.
	 */
	private class VolatileItemsWatcher {
		private HashMap<String, ArrayList<VolatileRefreshInfo>> _registeredItemsForVolatileRefresh;
		
		public VolatileItemsWatcher() {
			_registeredItemsForVolatileRefresh = new HashMap<String, ArrayList<VolatileRefreshInfo>>();
		}
		
		public void terminate() {
			_registeredItemsForVolatileRefresh.clear();
			_registeredItemsForVolatileRefresh = null;
		}
		
		public void registerItem(VolatileRefreshInfo refreshInfo) {
			if (refreshInfo == null) {
				return;
			}
			
			if (!_registeredItemsForVolatileRefresh.containsKey(refreshInfo.getVolatileIdentifier())) {
				_registeredItemsForVolatileRefresh.put(refreshInfo.getVolatileIdentifier(), new ArrayList<VolatileRefreshInfo>());
			}
			
			ArrayList<VolatileRefreshInfo> itemsLinkedToThisGlobalItem = _registeredItemsForVolatileRefresh.get(refreshInfo.getVolatileIdentifier());
			itemsLinkedToThisGlobalItem.add(refreshInfo);
		}

		public void unRegisterItem(VolatileRefreshInfo refreshInfo) {
			if (refreshInfo == null || !_registeredItemsForVolatileRefresh.containsKey(refreshInfo.getVolatileIdentifier())) {
				return;
			}
			
			ArrayList<VolatileRefreshInfo> itemsLinkedToThisGlobalItem = _registeredItemsForVolatileRefresh.get(refreshInfo.getVolatileIdentifier());
			if (itemsLinkedToThisGlobalItem.contains(refreshInfo)) {
				itemsLinkedToThisGlobalItem.remove(refreshInfo);
			}
		}

		/**
		 * Components on pages below the top are not refreshed here.
		 */
		public void notifyItemChanged(String item) {
			if (_registeredItemsForVolatileRefresh.containsKey(item)) {
				String topLevelPageId = getCurrentScope();
				ArrayList<VolatileRefreshInfo> registeredItems = _registeredItemsForVolatileRefresh.get(item);
				
				for (VolatileRefreshInfo itemInfo : registeredItems) {
					if (StringUtils.equalsIgnoreCase(itemInfo.getPageId(), topLevelPageId)) {
						ApplicationPage targetPage = getPageFromScope(topLevelPageId);
						if (targetPage != null) {
							RefreshableItem targetObject = targetPage.getPageObjectById(itemInfo.getObjectId());
							if (targetObject != null) {
								targetObject.refresh();
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void startLocationUpdates() {	
		if( ! LocationUpdater.getInstance().isDeviceLocationProvidersAvailable()) {
			RuntimeDialogs.OnDismissListener dialogListener = null;
			
			RuntimeDialogs.displayWarning(_hostActivity, 
					_hostActivity.getString(R.string.LOCATION_PROVIDER_ERROR) , 
					_hostActivity.getString(R.string.LOCATION_PROVIDER_REQUIRED_BUT_NOT_AVAILABLE), 
					false, 0, dialogListener);
		} else {
			boolean  isLocationTrackingRequired =  
					DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), 
							"AppData", 
							Context.MODE_PRIVATE).
							getBoolean("security.locationtrackingenabled", false);
			
			if(! LocationUpdater.getInstance().isDeviceLocationProvidersEnabled()) {
				promptUserToEnableLocationProvider();
			} else if (isLocationTrackingRequired) {
				informUserThatTrackingIsEnabled();
			}
			
			LocationUpdater.getInstance().registerLocationServiceListeners();
		}
	}

	@Override
	public void stopLocationUpdates() {
		boolean  isLocationTrackingRequired =  
				DataToolProvider.getSharedPreferences( GlobalApplicationContext.getGlobalApplicationContext(), 
						"AppData", 
						Context.MODE_PRIVATE).
						getBoolean("security.locationtrackingenabled", false);
		if(! isLocationTrackingRequired) {
			LocationUpdater.getInstance().unRegisterLocationServiceListeners();
		}
	}
	
	@Override
	public void locationUpdate(String latitude, String longitude) {
		Timber.d("Position from provider Lat: %s / Lon: %s", latitude, longitude);	
		
		SessionData.getInstance().setLatitude(latitude);
		SessionData.getInstance().setLongitude(longitude);
		
		_volatileItemsWatcher.notifyItemChanged("${ENV:Longitude}");
		_volatileItemsWatcher.notifyItemChanged("${ENV:Latitude}");
	}

	@Override
	public void statusUpdate(LocationUpdater.LocationUpdatesListener.UpdateStatus status) {
		Timber.d("location status update available:" + status.name());

		if( LocationUpdater.getInstance().isDeviceLocationProvidersEnabled() ) {
			return;
		}
		
		boolean  isLocationTrackingRequired =  
				DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), 
						"AppData", 
						Context.MODE_PRIVATE).
						getBoolean("security.locationtrackingenabled", false);
		
		if ( isLocationTrackingRequired && 
				! _openLocationSettingsDialogIsVisible) {
			Timber.d("location status update available:" + status.name() + " re-prompt user");
			promptUserToEnableLocationProvider();
		}
	}
	
	/**
	 * Posts through the UI handler, with sound suppressed and the LocationUpdate target, so
	 * repeated notices share one fixed notification id.
	 */
	private void informUserThatTrackingIsEnabled() {
		Handler uiHandler = getHandlerForUiThreadEvents();
		Message msg = Message.obtain(uiHandler, UIThreadHandledEvents.DisplayStatusBarNotification);
		Bundle dataBundle = new Bundle();
		dataBundle.putString("notificationtitle", _hostActivity.getResources().getString(R.string.SECURITY_POLICY_INFO));
		dataBundle.putString("notificationtext", _hostActivity.getResources().getString(R.string.USER_INFORMED_ON_GPS_POLICY_ENABLED));
		dataBundle.putString("notificationonclicktargetclass", "LocationUpdate");
		dataBundle.putBoolean("suppressound", true);
		msg.setData(dataBundle);
		uiHandler.sendMessage(msg);
	}
	
	@SuppressWarnings("hiding")
	private void promptUserToEnableLocationProvider() {
		_openLocationSettingsDialogIsVisible = true;
		
		RuntimeDialogs.OnDismissListener dialogListener = new RuntimeDialogs.OnDismissListener() {
			@Override
			public void onVersionDialogDismiss(boolean getVersionNow) {}
			
			@Override
			public void onDialogCancelled() {
				_openLocationSettingsDialogIsVisible = false;
			}
			
			@Override
			public void onConfirmDialogDismiss(boolean confirmed) {
				if (confirmed) {
					final Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					_hostActivity.startActivityForResult(gpsOptionsIntent, 2);
					//can not confirm that the user did something. Assume that the user does not enable gps...
					_openLocationSettingsDialogIsVisible = true;
				} else {
					boolean  isLocationTrackingRequired =  
							DataToolProvider.getSharedPreferences(
									GlobalApplicationContext.getGlobalApplicationContext(), 
									"AppData", 
									Context.MODE_PRIVATE).
									getBoolean("security.locationtrackingenabled", false);
					
					// The warning cannot be cancelled or dismissed by touching outside, so OK is
					// the only way out, and it terminates the application.
					if (isLocationTrackingRequired) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_hostActivity);
						alertDialogBuilder.setTitle(_hostActivity.getString(R.string.WARNING));
						alertDialogBuilder
							.setMessage(_hostActivity.getResources().getString(R.string.USER_NOT_COMPLIED_WITH_ADMIN_GPS_POLICY))
								.setCancelable(false)
								.setPositiveButton(_hostActivity.getString(R.string.OK),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {		
											// Shuts down without restart, then kills the process.
											VirtualMachine.getVMExecutionContext().terminateApplication(false);
											//and the nuclear option if the above fails abnormaly
											android.os.Process.killProcess(android.os.Process.myPid());
									    }
									 });

								AlertDialog alertDialog = alertDialogBuilder.create();
								alertDialog.setCanceledOnTouchOutside(false);
								alertDialog.show();
						}
				 }
				// Runs after either branch, so the prompt flag is cleared once the dialog returns.
				_openLocationSettingsDialogIsVisible = false;
			}
			
			@Override
			public void onAlertDialogDismiss(int callerId, boolean abortApplication) {
				_openLocationSettingsDialogIsVisible = false;
			}
		};
		
		RuntimeDialogs.displayConfirmation(_hostActivity, 
				_hostActivity.getString(R.string.LOCATION_PROVIDER_ERROR), 
				_hostActivity.getString(R.string.LOCATION_PROVIDER_REQUIRED_BUT_NOT_ENABLED), 
				dialogListener, true);
	}

	@Override
	public Handler getHandlerForUiThreadEvents() {
		return _uiThreadExecutionHandler;
	}

	@Override
	public void registerActivityResultProcessor(int requestCode ,ActivityResultProcessor processor) {
		if (_isShutingDown) {
			return;
		}

		_registeredItemsForActivityResultProcessing.put(String.valueOf(requestCode), processor);
	}

	@Override
	public void processActivityResult(int requestCode, int resultCode, Intent data) {
		if (_isShutingDown) {
			return;
		}
		String requestCodeStringValue = String.valueOf(requestCode);
		if (_registeredItemsForActivityResultProcessing != null && _registeredItemsForActivityResultProcessing.containsKey(requestCodeStringValue)) {
			_registeredItemsForActivityResultProcessing.get(requestCodeStringValue).processActivityResult(requestCode, resultCode, data);
			_registeredItemsForActivityResultProcessing.remove(requestCodeStringValue);
		}
	}
	
	/**
	 * One stack entry: the page it shows and whether popping it should leave that page uncleaned;
	 * its scope is the page id.
	 */
	private class CurrentScopeInfo {
		private ApplicationPage _page;
		private boolean _shouldRetainScope;

		public CurrentScopeInfo(ApplicationPage page) {
			super();
			_page = page;
			_shouldRetainScope = false;
		}

		public String getScope() {
			return _page.getId();
		}

		public PageOptionsMenu getOptionsMenu() {
			return _page.getOptionsMenu();
		}

		public ApplicationPage getPage() {
			return _page;
		}

		public void retainScope(boolean retain) {
			this._shouldRetainScope = retain;
		}

		public boolean shouldRetainScope() {
			return _shouldRetainScope;
		}

	}


	/**
	 * Every page on the stack, bottom to top, is told of the change before the V2 context is.
	 */
	public void onOrientationChanged() {
		if (_scopeInfo != null) {
			Iterator<CurrentScopeInfo> scopeIterator = _scopeInfo.iterator();
			while (scopeIterator.hasNext()) {
				scopeIterator.next().getPage().onOrientationChanged();
			}
		}
		ApplicationV2Context.getInstance().onOrientationChanged();
	}

	@Override
	public String getHttpRequestCookie() {
		return CompilationConfiguration.isV2FeaturesSupported() ? _httpServer.getCookie() : "";
	}


	@Override
	public void setFirstHtmlPageContents(String html) {
		if (_httpServer != null) {
			_httpServer.setFirstHtmlPageContents(html);
		}
	}

	@Override
	public void setFirstHtmlPageContentsForDebug(String html) {
		_httpServer.setFirstHtmlPageContentsForDebug(html);
	}

	/**
	 * Called when an HTMLHostPage is popped, to stop the server's background image task.
	 */
	private void clearBackgroundAsyncTasks() {
		if (_httpServer != null) {
			_httpServer.clearRetrieveImageBgTask();
		}
	}

	@Override
	public void desktopActivityOnPause() {
		
		 ApplicationPage currentPage = getCurrentPage();
	     if(currentPage != null && currentPage.isV2Page() && currentPage instanceof HTMLHostPage) {
	    	 ((HTMLHostPage)currentPage).onApplicationPause();
	     }
	     ApplicationV2Context.getInstance().onApplicationPause();
	}

	@Override
	public void desktopActivityOnResume() {
        ApplicationPage currentPage = getCurrentPage();
        if (currentPage != null) {
        	currentPage.onActivityResume();
        }
        
        if(currentPage != null && currentPage.isV2Page() && currentPage instanceof HTMLHostPage) {
       	 ((HTMLHostPage)currentPage).onApplicationResume();
        }
        ApplicationV2Context.getInstance().onApplicationResume();
	}

	@Override
	public synchronized void showNextPageInViewFlipper(ApplicationPage page) {
		enableScreen();
		if (CompilationConfiguration.isSomeWhiteLabelApplication() && _scopeInfo != null && _scopeInfo.size() == 1) {
			hideSplashImage();
			_screen.setFlipInterval(0);
			_screen.setInAnimation(null);
			_screen.setOutAnimation(null);
		} else {
			_screen.setInAnimation(inFromRightAnimation());
			_screen.setOutAnimation(outToLeftAnimation());
		}
		_screen.showNext();
		setTitle(page.getTitle());
		_hostActivity.invalidateOptionsMenu();
	}
}
