/*
 * Turns an action name from a script, such as "go.openPage", into a new Action object. The private
 * constructor fills a table from names to classes once. getInstance creates the single object
 * holding that table on first use, and forAction sends every lookup through it into getAction.
 * getAction builds the registered class by reflection through its one-String constructor and
 * passes the name itself as the argument. Otherwise it falls back to checks on the name's text and
 * finally to a BlankAction. A name that is unknown, or whose class cannot be built, still yields
 * an object rather than an error from the lookup or reflection.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.Action;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.AlertAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.BackPageAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.BackToMenuAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.BlankAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.CallAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.CancelAllLocalNotification;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.CancelLocalNotification;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.CaptureAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ClosePageAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ConfirmAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ContactAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.CopyFileAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.DBExecResynchAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.DBExecServerAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.DBExecuteAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.DBExecuteBatchAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.DeleteDirAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.DeleteFileAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.DeleteGlobalAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.DirExistsAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.DisplayLocalNotificationAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.DownloadFileAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ExecNQAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ExecuteIrisUpdateAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ExecuteNQAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ExecutePluginAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ExecuteServerAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.FileExistsAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GalleryAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetApplicationParamAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetClientInfoAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetDimensionsAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetDirContentsAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetDirsAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetFileAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetFileAttrAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetFilesAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetGlobalAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetNetworkInfoAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetNotificationTokenAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetOrientationAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetParameterAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetPendingItemsAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetPersistentAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetPluginsInfoAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GetSystemInfoAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.GoogleAnalyticsAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.HttpDownloadAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.HttpUploadAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.MakeDirAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.MediaAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.MoveFileAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.NetworkStatusAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.OpenDefaultAppAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.OpenFileAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.OpenOfficeAppAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.OpenPageAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.OpenSettingsAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.OpenWebPageAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.PromptAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ReadFileAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.RegisterEventAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ReloadPageAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.RemovePendingItemAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ResetAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ResetApplicationParamAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ResetPersistentAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.SMSAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ScanCodeAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.SelectDatetimeAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.SelectFileAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ServiceExecuteAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ServiceExecuteResynchAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.SetApplicationParamAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.SetGlobalAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.SetLanguageAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.SetPageTitleAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.SetPersistentAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ShareAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.TriggerEventAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.UnregisterEventAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.VibrateAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.WebRequestAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.WebRequestNQAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.WriteFileAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import timber.log.Timber;

/**
 * Keeps no per-call state: the registry is the only instance field, and it is filled in the
 * constructor and only read after that.
 */
public class Invoker
{
  /**
   * Created lazily; stays null until the first call to getInstance or forAction.
   */
  private static Invoker mInstance = null;
  
  /**
   * Maps each exact action name to an Action subclass. HashMap compares keys by case, so
   * "go.OpenPage" finds no entry and goes to the fallback checks in getAction. Several keys share
   * one class, and because the name is passed to the constructor, a shared class receives the
   * exact name it was invoked under.
   */
  private HashMap<String, Class> mActions = new HashMap<String, Class>();
  
  /**
   * Registers every supported name. A repeated key would replace the earlier class, since put
   * overwrites. Each class listed needs a public constructor that takes one String, or getAction
   * falls back to BlankAction for it when it is called.
   */
  private Invoker()
  {
    this.mActions.put("go.openPage", OpenPageAction.class);
    this.mActions.put("go.backPage", BackPageAction.class);
    this.mActions.put("go.backToMenu", BackToMenuAction.class);
    this.mActions.put("go.closePage", ClosePageAction.class);
    this.mActions.put("go.openSettings", OpenSettingsAction.class);
    this.mActions.put("go.openWebPage", OpenWebPageAction.class);
    this.mActions.put("go.reloadPage", ReloadPageAction.class);
    this.mActions.put("go.call", CallAction.class);
    this.mActions.put("go.reset", ResetAction.class);
    this.mActions.put("go.setLanguage", SetLanguageAction.class);
    this.mActions.put("go.setPageTitle", SetPageTitleAction.class);
    this.mActions.put("go.sms", SMSAction.class);
    this.mActions.put("go.executeIrisUpdate", ExecuteIrisUpdateAction.class);
    this.mActions.put("go.executePlugin", ExecutePluginAction.class);
    // A second name for the plugin action. Both names reach ExecutePluginAction, which receives
    // whichever name was used.
    this.mActions.put("go.moduleexec", ExecutePluginAction.class);
    this.mActions.put("service.setPersistent", SetPersistentAction.class);
    this.mActions.put("service.resetPersistent", ResetPersistentAction.class);
    this.mActions.put("go.localNotification", DisplayLocalNotificationAction.class);
    this.mActions.put("db.execute", DBExecuteAction.class);
    this.mActions.put("go.registerEvent", RegisterEventAction.class);
    this.mActions.put("system.writeFile", WriteFileAction.class);
    this.mActions.put("system.googleAnalytics", GoogleAnalyticsAction.class);
    // Registered with no prefix. Only this exact key is found in the map; other names that contain
    // "media" go to the substring fallback in getAction instead.
    this.mActions.put("media", MediaAction.class);
    this.mActions.put("system.readFile", ReadFileAction.class);
    this.mActions.put("service.execute", ServiceExecuteAction.class);
    this.mActions.put("db.execResynch", DBExecResynchAction.class);
    this.mActions.put("service.executeResynch", ServiceExecuteResynchAction.class);
    this.mActions.put("db.execServer", DBExecServerAction.class);
    this.mActions.put("go.getParameter", GetParameterAction.class);
    this.mActions.put("system.httpDownload", HttpDownloadAction.class);
    this.mActions.put("system.httpUpload", HttpUploadAction.class);
    this.mActions.put("go.setGlobal", SetGlobalAction.class);
    this.mActions.put("go.getGlobal", GetGlobalAction.class);
    this.mActions.put("go.deleteGlobal", DeleteGlobalAction.class);
    this.mActions.put("go.selectFile", SelectFileAction.class);
    this.mActions.put("service.execNQ", ExecNQAction.class);
    this.mActions.put("service.executeNQ", ExecuteNQAction.class);
    this.mActions.put("go.scanCode", ScanCodeAction.class);
    this.mActions.put("go.capture", CaptureAction.class);
    this.mActions.put("go.openFile", OpenFileAction.class);
    this.mActions.put("go.triggerEvent", TriggerEventAction.class);
    this.mActions.put("go.unregisterEvent", UnregisterEventAction.class);
    this.mActions.put("go.alert", AlertAction.class);
    this.mActions.put("go.confirm", ConfirmAction.class);
    this.mActions.put("go.prompt", PromptAction.class);
    this.mActions.put("go.selectDatetime", SelectDatetimeAction.class);
    this.mActions.put("go.getFile", GetFileAction.class);
    this.mActions.put("system.copyFile", CopyFileAction.class);
    this.mActions.put("system.deleteFile", DeleteFileAction.class);
    this.mActions.put("system.moveFile", MoveFileAction.class);
    this.mActions.put("go.getNetworkStatus", NetworkStatusAction.class);
    this.mActions.put("go.webRequest", WebRequestAction.class);
    this.mActions.put("service.webRequestNQ", WebRequestNQAction.class);
    this.mActions.put("service.getPendingItems", GetPendingItemsAction.class);
    this.mActions.put("service.removePendingItem", RemovePendingItemAction.class);
    this.mActions.put("system.fileExists", FileExistsAction.class);
    this.mActions.put("system.dirExists", DirExistsAction.class);
    this.mActions.put("system.getFileAttr", GetFileAttrAction.class);
    this.mActions.put("system.getFiles", GetFilesAction.class);
    this.mActions.put("system.getDirs", GetDirsAction.class);
    this.mActions.put("system.getDirContents", GetDirContentsAction.class);
    this.mActions.put("system.makeDir", MakeDirAction.class);
    this.mActions.put("system.deleteDir", DeleteDirAction.class);
    // Width and height share one class. For example, "go.getWidth" builds
    // GetDimensionsAction("go.getWidth"), so the constructor argument is the only difference this
    // code passes between the two requests.
    this.mActions.put("go.getWidth", GetDimensionsAction.class);
    this.mActions.put("go.getHeight", GetDimensionsAction.class);
    this.mActions.put("go.getNotificationToken", GetNotificationTokenAction.class);
    this.mActions.put("service.getPersistent", GetPersistentAction.class);
    this.mActions.put("go.getNetworkInfo", GetNetworkInfoAction.class);
    this.mActions.put("go.getSystemInfo", GetSystemInfoAction.class);
    this.mActions.put("system.openDefaultApp", OpenDefaultAppAction.class);
    this.mActions.put("system.openOfficeApp", OpenOfficeAppAction.class);
    this.mActions.put("go.getApplicationParam", GetApplicationParamAction.class);
    this.mActions.put("go.setApplicationParam", SetApplicationParamAction.class);
    this.mActions.put("go.resetApplicationParam", ResetApplicationParamAction.class);
    this.mActions.put("go.downloadFile", DownloadFileAction.class);
    this.mActions.put("go.vibrate", VibrateAction.class);
    this.mActions.put("go.getClientInfo", GetClientInfoAction.class);
    // Ten gallery operations share GalleryAction. Each call passes its own name, such as
    // "system.saveGalleryFile", to the constructor.
    this.mActions.put("system.selectGalleryFiles", GalleryAction.class);
    this.mActions.put("system.importGalleryFiles", GalleryAction.class);
    this.mActions.put("system.saveGalleryFile", GalleryAction.class);
    this.mActions.put("system.deleteGalleryFile", GalleryAction.class);
    this.mActions.put("system.getGalleryFile", GalleryAction.class);
    this.mActions.put("system.createGalleryAlbum", GalleryAction.class);
    this.mActions.put("system.renameGalleryAlbum", GalleryAction.class);
    this.mActions.put("system.deleteGalleryAlbum", GalleryAction.class);
    this.mActions.put("system.getGalleryAlbums", GalleryAction.class);
    this.mActions.put("system.getGalleryAlbumFiles", GalleryAction.class);
    this.mActions.put("go.getPluginsInfo", GetPluginsInfoAction.class);
    // Six contact operations share ContactAction in the same way, each handing over its own full
    // name.
    this.mActions.put("contacts.createContact", ContactAction.class);
    this.mActions.put("contacts.deleteContact", ContactAction.class);
    this.mActions.put("contacts.editContact", ContactAction.class);
    this.mActions.put("contacts.findContacts", ContactAction.class);
    this.mActions.put("contacts.getContact", ContactAction.class);
    this.mActions.put("contacts.selectContact", ContactAction.class);
    this.mActions.put("go.executeServerAction", ExecuteServerAction.class);
    this.mActions.put("db.executeBatch", DBExecuteBatchAction.class);
    this.mActions.put("go.getOrientation", GetOrientationAction.class);
    this.mActions.put("go.cancelLocalNotification", CancelLocalNotification.class);
    this.mActions.put("go.cancelAllLocalNotifications", CancelAllLocalNotification.class);
    this.mActions.put("go.share", ShareAction.class);
  }

  /**
   * Returns the shared registry and builds it only on the first call. Later calls reuse the same
   * table, so the registration work in the constructor runs once.
   */
  public static Invoker getInstance()
  {
    // This branch runs only on the first call. It runs every put in the constructor.
    if (mInstance == null) {
      mInstance = new Invoker();
    }
    return mInstance;
  }

  /**
   * Builds a new Action on each call and never reuses one. The result is never null: it is the
   * registered class, a fallback chosen by the name's text, or BlankAction. The exact map lookup
   * runs first, so a registered name such as "media" always uses its table entry.
   */
  private Action getAction(String action)
  {
    Action result = null;
    try {
      // A null name is a legal HashMap key here. It simply finds no entry and drops into the
      // branch below.
      Class actionClass = (Class)this.mActions.get(action);
      // The analytics check runs before the media check, so an unregistered name that contains
      // both patterns becomes a GoogleAnalyticsAction.
      if (actionClass == null) {
        // Unregistered names: match analytics or media by substring, otherwise a no-op action
        if (StringUtils.containsIgnoreCase(action, "system.googleAnalytics"))
          result = new GoogleAnalyticsAction(action);
        else if (StringUtils.containsIgnoreCase(action, "media")) {
          // Receives the full unregistered name as given, not the bare "media" key.
          result = new MediaAction(action);
        }
        else
          result = new BlankAction(action);
      }
      else {
        // Needs a public constructor whose only parameter is a String. A class without one throws
        // NoSuchMethodException here, which is caught below.
        Constructor constructor = actionClass.getConstructor(new Class[] { String.class });
        // Passes the original name, so "go.getHeight" builds GetDimensionsAction with
        // "go.getHeight". A constructor that throws shows up as InvocationTargetException, and a
        // class that is not an Action fails the cast. Both are caught below.
        result = (Action)constructor.newInstance(new Object[] { action });
      }
    } catch (Exception e) {
      // Logs at debug level with the exception and the failing name, then falls back to a
      // BlankAction instead of passing the error on to the caller.
      Timber.d(e, "Cannot instantiate action: " + action, new Object[0]);
      // The fallback carries the same name, as in the branch for unregistered names.
      result = new BlankAction(action);
    }
    // There is one return point. Every branch above assigns result, so its starting null is never
    // returned.
    return result;
  }

  /**
   * The static entry point. It does the same as getInstance().getAction(action), and it is the
   * only way outside code can reach the private getAction.
   */
  public static Action forAction(String action) {
    return getInstance().getAction(action);
  }
}
