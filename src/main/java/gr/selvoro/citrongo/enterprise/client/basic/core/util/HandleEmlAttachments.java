/*
 * Carries out the user's chosen action on an email attachment that has been extracted to the
 * hidden Downloads/.tmp folder. Every action except PREVIEW first copies the file to Downloads and
 * indexes it, then may open it from there, while PREVIEW opens it straight from .tmp. Opening
 * picks a handler by extension: VCF files go to the VCF service, ZIP files to the unzip service,
 * and anything else goes as a broadcast to SecureFileOpenReceiver. Exceptions are swallowed and
 * are printed only when logging is enabled.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.SecureFileOpenReceiver;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.vcf.VCFFileService;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.zipService.UnzipService;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class HandleEmlAttachments {

    /*Action to be performed on attachments on long click*/public enum Action{
        PREVIEW,
        DOWNLOAD,
        DOWNLOAD_AND_OPEN,
        DONWLOAD_AND_EDIT
    }

    /**
     * This starts the UnzipService
     * @param mContext
     * @param path
     * @param fileName
     */
    public static void openZipFile(Context mContext, String path, String fileName) {
        // The extras are read by UnzipService under these keys; "from_eml" marks the request as
        // coming from an email attachment.
        try {
            Intent intent = new Intent(mContext, UnzipService.class);
            intent.putExtra("_name", path);
            intent.putExtra("_path", fileName);
            intent.putExtra("from_eml", true);
            mContext.startService(intent);
        } catch (Exception ex) {
            if (CompilationConfiguration.isLoggingEnabled()) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * This starts the VCF service.
     * @param mContext
     * @param path
     * @param fileName
     */
    public static void openVcfFile(Context mContext, String path, String fileName) {
        try {
            Intent intentvcf = new Intent(mContext, VCFFileService.class);
            intentvcf.putExtra("_vcfpath", path);
            intentvcf.putExtra("_vcfFileName", fileName);
            // Started from the VM execution context rather than the passed context.
            VirtualMachine.getVMExecutionContext().getContext().startService(intentvcf);
        } catch (Exception ex) {
            if (CompilationConfiguration.isLoggingEnabled()) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * This will handle all possible actions on attachments, some of them are download,preview,open,download and open,download and edit
     * @param action
     * @param fileName
     * @param type
     * @param activity
     */
    public static void handleAction(Action action, String fileName, String type, Activity activity) {
        // Actions that download do so before opening, so if the copy throws, the file is never
        // opened.
        try {
            if(action == Action.DOWNLOAD) {
                downloadFile(fileName);
            } else if (action == Action.DOWNLOAD_AND_OPEN) {
                downloadFile(fileName);
                String path = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads);
                openFile(activity, fileName, type, path, false);
            } else if(action == Action.PREVIEW) {
                // Previewing reads the extracted copy in place and never copies or indexes it.
                String path = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads) + File.separator + ".tmp";
                openFile(activity, fileName, type, path, false);
            } else if(action == Action.DONWLOAD_AND_EDIT) {
                downloadFile(fileName);
                String path = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads);
                openFile(activity, fileName, type, path, true);
            }
        } catch (Exception e) {
            if (CompilationConfiguration.isLoggingEnabled()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This will open the file from the given path, optionally allowing it to be edited
     * @param activity
     * @param fileName
     * @param type
     * @param path
     * @param enableEdit
     */
    private static void openFile(Activity activity, String fileName, String type, String path, Boolean enableEdit) {
        // The intent is explicit, so the broadcast goes only to SecureFileOpenReceiver.
        Intent intent = new Intent(VirtualMachine.getVMExecutionContext().getContext(), SecureFileOpenReceiver.class);
        if (enableEdit) {
            intent.putExtra("canEdit", true);
            intent.setAction(GlobalApplicationContext.getGlobalApplicationContext().getString(R.string.intent_open_private_file_for_view));
        } else {
            intent.setAction(GlobalApplicationContext.getGlobalApplicationContext().getString(R.string.intent_open_private_file_for_view));
        }

        // Activity flags are set only on API 15 and below; newer versions clear all flags.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent.setFlags(0);
        }

        File file = new File(path, fileName);
        intent.setDataAndType(Uri.fromFile(file), type);
        if (file.exists()) {
            /**
             * To handle pre-defined extensions
             */
            if (TextUtils.equals(StringUtils.lowerCase(FilenameUtils.getExtension(fileName)),
                    GlobalApplicationContext.getGlobalApplicationContext().getString(R.string.VCF))) {
                openVcfFile(GlobalApplicationContext.getGlobalApplicationContext(), path, fileName);
            } else if (TextUtils.equals(StringUtils.lowerCase(FilenameUtils.getExtension(fileName)),
                    GlobalApplicationContext.getGlobalApplicationContext().getString(R.string.ZIP))) {
                openZipFile(GlobalApplicationContext.getGlobalApplicationContext(), path, fileName);
            } else {
                VirtualMachine.getVMExecutionContext().getContext().sendBroadcast(intent);
            }
        } else {
            // Missing files only produce a short toast; no exception reaches the caller.
            Toast.makeText(activity, "File doesn't exist!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This will download the file from tmp folder to Downloads
     * @param fileName
     * @throws Exception
     */
    private static void downloadFile(String fileName) throws Exception {
        // The source is the hidden ".tmp" folder under Downloads, where handleAction's PREVIEW
        // branch also reads.
        String sourceFilePath = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads) + File.separator + ".tmp";
        File sourceFile = new File(sourceFilePath, fileName);
        String destinationFilePath = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads);
        File destinationFile = new File(destinationFilePath, fileName);
        // Copies Downloads/.tmp/name to Downloads/name as is, then indexes the destination
        // path with the size read from the source path.
        FileSystemOperations.copyFile(sourceFile, destinationFile, FileSystemOperations.MODE_AS_IS);

        // Index the downloaded file.
       LocalFileIndexer.getInstance().saveFile(destinationFile.getPath(), LocalFileIndexer.getInstance().getFileSize(sourceFilePath + File.separator + fileName));
    }
}
