/*
 * Holds the action names as public string constants in one place, with no behaviour of its own.
 * Each value is written as a prefix, a dot and a name, using the prefixes go, service, system,
 * contacts and db. The one exception is ACTION_MEDIA, which is the bare word "media". The Javadoc
 * tag above each constant reads "action." plus a name, but the value itself often has another
 * prefix, so take the value from the string, not from the tag. No two constants share a value;
 * keep it so when adding a name, so each string still picks out one action. These are compile-time
 * constants, so Java copies their values into the classes that use them; after changing a value,
 * rebuild those classes as well.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

/**
 * Providing a flat list of all known action names.
 */
public class ActionDefinitions {
    /**
     * The constructor is private, so the class cannot be created from outside. It serves only as a
     * holder for the static constants below.
     */
    private ActionDefinitions () {

    }

    /** action.prompt */
    public static final String ACTION_PROMPT = "go.prompt";

    /** action.confirm */
    public static final String ACTION_CONFIRM = "go.confirm";

    /** action.alert */
    public static final String ACTION_ALERT = "go.alert";

    /** action.backPage */
    public static final String ACTION_BACK_PAGE = "go.backPage";

    /** action.reloadPage */
    public static final String ACTION_RELOAD_PAGE = "go.reloadPage";

    /** action.reset */
    public static final String ACTION_RESET = "go.reset";

    /** action.backToMenu */
    public static final String ACTION_BACK_TO_MENU = "go.backToMenu";

    /** action.openPage */
    public static final String ACTION_OPEN_PAGE = "go.openPage";

    /** action.closePage */
    public static final String ACTION_CLOSE_PAGE = "go.closePage";

    /** action.executeServerAction */
    public static final String ACTION_EXECUTE_SERVER = "go.executeServerAction";

    /** action.getHeight */
    public static final String ACTION_GET_HEIGHT = "go.getHeight";

    /** action.getWidth */
    public static final String ACTION_GET_WIDTH = "go.getWidth";

    /** action.getParameter */
    public static final String ACTION_GET_PARAMETER = "go.getParameter";

    /** action.getOrientation */
    public static final String ACTION_GET_ORIENTATION = "go.getOrientation";

    /** action.setPageTitle */
    public static final String ACTION_SET_PAGE_TITLE = "go.setPageTitle";

    /** action.localNotification */
    public static final String ACTION_LOCAL_NOTIFICATION = "go.localNotification";

    /** action.cancelLocalNotification. */
    public static final String ACTION_CANCEL_NOTIFICATION = "go.cancelLocalNotification";

    /** action.cancelAllLocalNotifications */
    public static final String ACTION_CANCEL_ALL_NOTIFICATION = "go.cancelAllLocalNotifications";

    /** action.setApplicationParam */
    public static final String ACTION_SET_APPLICATION_PARAM = "go.setApplicationParam";

    /** action.getApplicationParam */
    public static final String ACTION_GET_APPLICATION_PARAM = "go.getApplicationParam";

    /** action.resetApplicationParam */
    public static final String ACTION_RESET_APPLICATION_PARAM = "go.resetApplicationParam";

    /** action.openSettings */
    public static final String ACTION_OPEN_SETTINGS = "go.openSettings";

    /** action.selectDatetime */
    public static final String ACTION_SELECT_DATETIME = "go.selectDatetime";

    /** action.getNotificationToken */
    public static final String ACTION_GET_NOTIFICATION_TOKEN = "go.getNotificationToken";

    /** action.getSystemInfo */
    public static final String ACTION_GET_SYSTEM_INFO = "go.getSystemInfo";

    /** action.getClientInfo */
    public static final String ACTION_GET_CLIENT_INFO = "go.getClientInfo";

    /** action.getPluginsInfo */
    public static final String ACTION_GET_PLUGIN_INFO = "go.getPluginsInfo";

    /** action.getNetworkStatus */
    public static final String ACTION_GET_NETWORK_STATUS = "go.getNetworkStatus";

    /** action.getNetworkInfo */
    public static final String ACTION_GET_NETWORK_INFO = "go.getNetworkInfo";

    /** action.getFile */
    public static final String ACTION_GET_FILE = "go.getFile";

    /** action.call */
    public static final String ACTION_CALL = "go.call";

    /** action.scanCode */
    public static final String ACTION_SCAN_CODE = "go.scanCode";

    /** action.vibrate */
    public static final String ACTION_VIBRATE = "go.vibrate";

    /** action.sms */
    public static final String ACTION_SMS = "go.sms";

    /** action.getPendingItems */
    public static final String ACTION_GET_PENDING_ITEMS = "service.getPendingItems";

    /** action.removePendingItem */
    public static final String ACTION_REMOVE_PENDING_ITEM = "service.removePendingItem";

    /** action.execute */
    public static final String ACTION_SERVICE_EXECUTE = "service.execute";
    /**
     * This constant has no tag of its own. Its value keeps the "service." prefix, unlike
     * ACTION_DB_EXEC_RESYNCH, which is "db.execResynch", so the two are separate keys.
     */
    public static final String ACTION_SERVICE_EXECUTE_RESYNCH = "service.executeResynch";

    /** action.setPersistent */
    public static final String ACTION_SET_PERSISTENT = "service.setPersistent";

    /** action.getPersistent */
    public static final String ACTION_GET_PERSISTENT = "service.getPersistent";

    /** action.resetPersistent */
    public static final String ACTION_RESET_PERSISTENT = "service.resetPersistent";

    /** action.share */
    public static final String ACTION_SHARE = "go.share";

    /** action.registerEvent */
    public static final String ACTION_REGISTER_EVENT = "go.registerEvent";

    /** action.unregisterEvent. */
    public static final String ACTION_UNREGISTER_EVENT = "go.unregisterEvent";

    /** action.triggerEvent */
    public static final String ACTION_TRIGGER_EVENT = "go.triggerEvent";

    /** action.makeDir */
    public static final String ACTION_MAKE_DIR = "system.makeDir";

    /** action.moveFile */
    public static final String ACTION_MOVE_FILE = "system.moveFile";

    /** action.copyFile */
    public static final String ACTION_COPY_FILE = "system.copyFile";

    /** action.deleteFile */
    public static final String ACTION_DELETE_FILE = "system.deleteFile";

    /** action.fileExists */
    public static final String ACTION_FILE_EXISTS = "system.fileExists";

    /** action.dirExists */
    public static final String ACTION_DIR_EXISTS = "system.dirExists";

    /** action.getDirs */
    public static final String ACTION_GET_DIRS = "system.getDirs";

    /** action.getFiles */
    public static final String ACTION_GET_FILES = "system.getFiles";

    /** action.getDirContents */
    public static final String ACTION_GET_DIR_CONTENTS = "system.getDirContents";

    /** action.getFileAttr */
    public static final String ACTION_GET_FILE_ATTR = "system.getFileAttr";

    /** action.deleteDir */
    public static final String ACTION_DELETE_DIR = "system.deleteDir";

    /** action.writeFile */
    public static final String ACTION_WRITE_FILE = "system.writeFile";

    /** action.readFile */
    public static final String ACTION_READ_FILE = "system.readFile";

    /** action.openDefaultApp */
    public static final String ACTION_OPEN_DEFAULT_APP = "system.openDefaultApp";

    /** action.openOfficeApp */
    public static final String ACTION_OPEN_OFFICE_APP = "system.openOfficeApp";

    /** action.httpDownload */
    public static final String ACTION_HTTP_DOWNLOAD = "system.httpDownload";

    /** action.httpUpload */
    public static final String ACTION_HTTP_UPLOAD = "system.httpUpload";

    /** action.saveGalleryFile */
    public static final String ACTION_SAVE_GALLERY_FILE = "system.saveGalleryFile";

    /** action.selectGalleryFiles */
    public static final String ACTION_SELECT_GALLERY_FILES = "system.selectGalleryFiles";

    /** action.getGalleryFile */
    public static final String ACTION_GET_GALLERY_FILE = "system.getGalleryFile";

    /** action.getGalleryAlbums. */
    public static final String ACTION_GET_GALLERY_ALBUMS = "system.getGalleryAlbums";

    /** action.getGalleryAlbumFiles */
    public static final String ACTION_GET_GALLERY_ALBUM_FILES = "system.getGalleryAlbumFiles";

    /** action.createGalleryAlbum */
    public static final String ACTION_CREATE_GALLERY_ALBUM = "system.createGalleryAlbum";

    /** action.deleteGalleryAlbum */
    public static final String ACTION_DELETE_GALLERY_ALBUM = "system.deleteGalleryAlbum";

    /** action.deleteGalleryFile */
    public static final String ACTION_DELETE_GALLERY_FILE = "system.deleteGalleryFile";

    /** action.importGalleryFiles */
    public static final String ACTION_IMPORT_GALLERY_FILES = "system.importGalleryFiles";

    /** action.renameGalleryAlbum */
    public static final String ACTION_RENAME_GALLERY_ALBUM = "system.renameGalleryAlbum";

    /** action.googleAnalytics */
    public static final String ACTION_GOOGLE_ANALYTICS = "system.googleAnalytics";

    /** action.getContact */
    public static final String ACTION_GET_CONTACT = "contacts.getContact";

    /** action.findContacts */
    public static final String ACTION_FIND_CONTACT = "contacts.findContacts";

    /** action.selectContact */
    public static final String ACTION_SELECT_CONTACT = "contacts.selectContact";

    /** action.createContact */
    public static final String ACTION_CREATE_CONTACT = "contacts.createContact";

    /** action.editContact */
    public static final String ACTION_EDIT_CONTACT = "contacts.editContact";

    /** action.deleteContact */
    public static final String ACTION_DELETE_CONTACT = "contacts.deleteContact";

    /** action.executeNQ */
    public static final String ACTION_EXECUTE_NQ = "service.executeNQ";

    /** action.execNQ */
    public static final String ACTION_EXEC_NQ = "service.execNQ";

    /** action.webRequestNQ */
    public static final String ACTION_WEB_REQUEST_NQ = "service.webRequestNQ";

    /** action.dbexecute */
    public static final String ACTION_DB_EXECUTE = "db.execute";

    /** action.dbexecuteBatch */
    public static final String ACTION_DB_EXECUTE_BATCH = "db.executeBatch";

    /** action.dbexecResynch */
    public static final String ACTION_DB_EXEC_RESYNCH = "db.execResynch";

    /** action.dbexecServer */
    public static final String ACTION_DB_EXEC_SERVER = "db.execServer";

    /** action.capture */
    public static final String ACTION_CAPTURE = "go.capture";

    /** action.selectFile */
    public static final String ACTION_SELECT_FILE = "go.selectFile";

    /** action.downloadFile */
    public static final String ACTION_DOWNLOAD_FILE = "go.downloadFile";

    /** action.openWebPage. */
    public static final String ACTION_OPEN_WEB_PAGE = "go.openWebPage";

    /** action.openFile */
    public static final String ACTION_OPEN_FILE = "go.openFile";

    /** action.setGlobal */
    public static final String ACTION_SET_GLOBAL = "go.setGlobal";

    /** action.getGlobal */
    public static final String ACTION_GET_GLOBAL = "go.getGlobal";

    /** action.deleteGlobal */
    public static final String ACTION_DELETE_GLOBAL = "go.deleteGlobal";

    /** action.executePlugin */
    public static final String ACTION_EXECUTE_PLUGIN = "go.executePlugin";

    /** action.webRequest */
    public static final String ACTION_WEB_REQUEST = "go.webRequest";

    /** action.executeIrisUpdate */
    public static final String ACTION_EXECUTE_IRIS_UPDATE = "go.executeIrisUpdate";

    /** action.setLanguage */
    public static final String ACTION_SET_LANGUAGE = "go.setLanguage";

    /** action.moduleexec */
    public static final String ACTION_MODULE_EXEC = "go.moduleexec";

    /** action.media */
    public static final String ACTION_MEDIA = "media";
}
