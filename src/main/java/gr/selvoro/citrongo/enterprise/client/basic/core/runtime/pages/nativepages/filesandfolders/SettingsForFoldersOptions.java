/*
 * Sets the static folder-action flags in SupportedFeaturesForFolders from a FoldersMode. Each
 * recognised mode writes all seven flags, so a later call fully replaces an earlier one. A null
 * mode matches no branch and leaves the flags as they were. The flags start false, so folder
 * actions are off until this runs.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

public class SettingsForFoldersOptions {
    public static class SupportedFeaturesForFolders {
        /**
         * This flag is separate from the file-side fileDetails flag and is set only by
         * initFoldersSettings.
         */
        public static boolean fileDetails = false;

        public static boolean folderAdd = false;
        public static boolean folderCopy = false;
        public static boolean folderMove = false;
        public static boolean folderRename = false;
        public static boolean folderDelete = false;
        /**
         * This is the only flag that None sets to true. Every other mode sets it to false.
         */
        public static  boolean makeFilesInvisible = false;
    }
    public enum FoldersMode {
        Full,
        Read,
        None,
        SharedFiles,
        Cloud,
        Sharepoint,
        Box,
    }

    /**
     *This initializes the allowed features for Folders, based on the server mode
     * @param mode the server mode. Can be Full, Read, None, SharedFiles, Cloud, Sharepoint or Box
     */
    public static void initFoldersSettings(FoldersMode mode) {

        // Full and Cloud allow every folder action and leave files visible.
        if(mode==FoldersMode.Full || mode==FoldersMode.Cloud) {
            SupportedFeaturesForFolders.fileDetails = true;

            SupportedFeaturesForFolders.folderAdd = true;
            SupportedFeaturesForFolders.folderCopy = true;
            SupportedFeaturesForFolders.folderMove = true;
            SupportedFeaturesForFolders.folderRename = true;
            SupportedFeaturesForFolders.folderDelete = true;
            SupportedFeaturesForFolders.makeFilesInvisible = false;
        }else if(mode==FoldersMode.Read) {
            SupportedFeaturesForFolders.fileDetails = true;
            SupportedFeaturesForFolders.folderAdd = false;
            SupportedFeaturesForFolders.folderCopy = false;
            SupportedFeaturesForFolders.folderMove = false;
            SupportedFeaturesForFolders.folderRename = false;
            SupportedFeaturesForFolders.folderDelete = false;
            SupportedFeaturesForFolders.makeFilesInvisible = false;
        }else if(mode==FoldersMode.None) {
            SupportedFeaturesForFolders.fileDetails = false;
            SupportedFeaturesForFolders.folderAdd = false;
            SupportedFeaturesForFolders.folderCopy = false;
            SupportedFeaturesForFolders.folderMove = false;
            SupportedFeaturesForFolders.folderRename = false;
            SupportedFeaturesForFolders.folderDelete = false;
            SupportedFeaturesForFolders.makeFilesInvisible = true;
        }else if( mode==FoldersMode.SharedFiles || mode==FoldersMode.Sharepoint ||  mode==FoldersMode.Box){
            SupportedFeaturesForFolders.fileDetails = true;
            SupportedFeaturesForFolders.folderAdd = false;
            SupportedFeaturesForFolders.folderCopy = true;
            SupportedFeaturesForFolders.folderMove = false;
            SupportedFeaturesForFolders.folderRename = true;
            SupportedFeaturesForFolders.folderDelete = false;
            SupportedFeaturesForFolders.makeFilesInvisible = false;
        }

    }

}
