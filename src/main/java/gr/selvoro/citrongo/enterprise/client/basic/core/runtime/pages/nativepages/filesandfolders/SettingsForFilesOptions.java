package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

/**
 * Global, static feature switches for file actions. They are shared by all callers and stay all
 * false until initFilesSettings runs.
 */
public class SettingsForFilesOptions {
    public static class SupportedFeaturesForFiles {
        public static boolean filePreview = false;
        public static boolean fileDownload = false;
        public static boolean fileDownloadAndUnzip = false;
        public static boolean fileDownloadAndEdit = false;
        public static boolean fileDownloadAndOpen = false;
        public static boolean fileEditRemoteFile = false;

        public static boolean fileCopy = false;
        public static boolean fileMove = false;
        public static boolean fileRename = false;
        public static boolean fileDelete = false;

        public static boolean fileAttachToEmail = false;

        public static boolean fileDetails = false;

        public static boolean filePaste = false;
    }

    public enum ServerMode {
        Full,
        Read,
        None,
        SharedFiles,
        Cloud,
        Sharepoint,
        Box,
    }

    /**
     *This initializes the allowed features for files, based on the server mode
     * @param mode the server mode. Can be Full, Read, None, SharedFiles, Cloud, Sharepoint or Box
     */
    public static void initFilesSettings(ServerMode mode) {
        // Full and Cloud grant every file action.
        if(mode==ServerMode.Full || mode==ServerMode.Cloud){
            SupportedFeaturesForFiles.filePreview = true;
            SupportedFeaturesForFiles.fileDownload = true;
            SupportedFeaturesForFiles.fileDownloadAndUnzip = true; // allows for .zip folder unzipping
            SupportedFeaturesForFiles.fileDownloadAndEdit = true; // allows for file edit
            SupportedFeaturesForFiles.fileDownloadAndOpen = true; // allows for opening downloaded file by other apps

            SupportedFeaturesForFiles.fileEditRemoteFile = true; // allows for editing a file on the remote site

            SupportedFeaturesForFiles.fileCopy = true;
            SupportedFeaturesForFiles.fileMove = true;
            SupportedFeaturesForFiles.fileRename = true;
            SupportedFeaturesForFiles.fileDelete = true;


            SupportedFeaturesForFiles.fileAttachToEmail = true;

            SupportedFeaturesForFiles.fileDetails = true;

            SupportedFeaturesForFiles.filePaste = true; // allows the user to paste a copied or cut file
        } else if(mode==ServerMode.Read){
            SupportedFeaturesForFiles.filePreview = true;
            SupportedFeaturesForFiles.fileDownload = false;
            SupportedFeaturesForFiles.fileDownloadAndUnzip = true; // allows for .zip folder unzipping
            SupportedFeaturesForFiles.fileDownloadAndEdit = false; // allows for file edit
            SupportedFeaturesForFiles.fileDownloadAndOpen = true; // allows for opening downloaded file by other apps

            SupportedFeaturesForFiles.fileEditRemoteFile = false; // allows for editing a file on the remote site

            SupportedFeaturesForFiles.fileCopy = false;
            SupportedFeaturesForFiles.fileMove = false;
            SupportedFeaturesForFiles.fileRename = false;
            SupportedFeaturesForFiles.fileDelete = false;


            SupportedFeaturesForFiles.fileAttachToEmail = true;

            SupportedFeaturesForFiles.fileDetails = true;

            SupportedFeaturesForFiles.filePaste = false;
        }else if(mode==ServerMode.None){
            SupportedFeaturesForFiles.filePreview = false;
            SupportedFeaturesForFiles.fileDownload = false;
            SupportedFeaturesForFiles.fileDownloadAndUnzip = false; // allows for .zip folder unzipping
            SupportedFeaturesForFiles.fileDownloadAndEdit = false; // allows for file edit
            SupportedFeaturesForFiles.fileDownloadAndOpen = false; // allows for opening downloaded file by other apps

            SupportedFeaturesForFiles.fileEditRemoteFile = false; // allows for editing a file on the remote site

            SupportedFeaturesForFiles.fileCopy = false;
            SupportedFeaturesForFiles.fileMove = false;
            SupportedFeaturesForFiles.fileRename = false;
            SupportedFeaturesForFiles.fileDelete = false;


            SupportedFeaturesForFiles.fileAttachToEmail = false;

            SupportedFeaturesForFiles.fileDetails = false;

            SupportedFeaturesForFiles.filePaste = false;
        }else if (mode==ServerMode.SharedFiles || mode==ServerMode.Sharepoint ||  mode==ServerMode.Box){
            SupportedFeaturesForFiles.filePreview = true;
            SupportedFeaturesForFiles.fileDownload = true;
            SupportedFeaturesForFiles.fileDownloadAndUnzip = true; // allows for .zip folder unzipping
            SupportedFeaturesForFiles.fileDownloadAndEdit = true; // allows for file edit
            SupportedFeaturesForFiles.fileDownloadAndOpen = true; // allows for opening downloaded file by other apps

            SupportedFeaturesForFiles.fileEditRemoteFile = true; // allows for editing a file on the remote site

            SupportedFeaturesForFiles.fileCopy = true;
            SupportedFeaturesForFiles.fileMove = false;
            SupportedFeaturesForFiles.fileRename = true;
            SupportedFeaturesForFiles.fileDelete = false;


            SupportedFeaturesForFiles.fileAttachToEmail = true;

            SupportedFeaturesForFiles.fileDetails = true;

            SupportedFeaturesForFiles.filePaste = true;
        }
    }

}
