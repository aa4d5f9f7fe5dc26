/*
 * Downloads one or more shared files in the background into the internal Downloads folder, then
 * hands their absolute paths to a callback on the UI thread. A non-cancelable progress dialog is
 * shown in onPreExecute and dismissed in onPostExecute. doInBackground walks the names in order:
 * it resolves each to a URL through CitronGoServicesProvider, reads the target name from the
 * Content-Disposition header and streams the body to disk. The first failure stops the batch and
 * shows an error alert instead of calling back. Files finished before that failure stay on disk
 * and are not reported.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import timber.log.Timber;

public class DownloadSharedFileHelper extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Invoked from onPostExecute only when every file downloaded. IDs holds absolute local paths
     * in input order, and isOpenFile carries mAttachFromFiles.
     */
    public interface Callback {
        public void onDownloadSharedFilesTaskFinished(ArrayList<String> IDs, boolean isOpenFile);
    }

    private List<String>       mFileNames   = null;
    private Callback           mCallBack    = null;
    private ProgressDialog     dialog       = null;
    /**
     * The file being written at the moment. It is set just before its stream opens and reset to
     * null once the file completes, so the catch block deletes only a partial file.
     */
    private File               mOutputFile;
    private Context            mContext     = null;
    /**
     * Absolute paths of completed downloads, filled in the order of mFileNames.
     */
    private ArrayList<String> 	mFileIds		= new ArrayList<>();

    private  boolean mAttachFromFiles;


    /**
     * The single-name form wraps the name in a new list and reports isOpenFile as true.
     */
    public DownloadSharedFileHelper(Context context, String fileName, Callback callback) {

        List<String> urls = new ArrayList<String>();
        urls.add(fileName);
        this.dialog = new ProgressDialog(context);
        this.mFileNames = urls;
        this.mContext = context;
        this.mCallBack = callback;
        mAttachFromFiles = true;
    }

    /**
     * The list form keeps the caller's list by reference and reports isOpenFile as false.
     */
    public DownloadSharedFileHelper(Context context, ArrayList<String> fileNames, Callback callback) {
        this.dialog = new ProgressDialog(context);
        this.mFileNames = fileNames;
        this.mContext = context;
        this.mCallBack = callback;
        mAttachFromFiles = false;
    }

    @Override
    protected void onPreExecute() {
        log("Starting download.");
        this.dialog.setMessage(mContext.getString(R.string.dialog_message_attaching));
        // The dialog can't be dismissed by the user, so it stays up until onPostExecute.
        this.dialog.setCancelable(false);
        this.dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        return downloadFilesBackground();
    }

    @Override
    protected void onPostExecute(Boolean success) {
    	if (this.dialog.isShowing()) {
            this.dialog.dismiss();
	  	}
    	// On failure the callback is not invoked, so the caller learns nothing beyond the alert
    	// shown here.
    	if(!success){
    		    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.mContext);

    		    alertDialog.setTitle(this.mContext.getString(R.string.ERROR));
    		    alertDialog.setMessage(this.mContext.getString(R.string.FILE_DOWNLOAD_ERROR_NOTIFICATION_TEXT));
    		    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		                public void onClick(DialogInterface dialog, int which) {
    		                        dialog.dismiss();
    		                }
    		    });

    		    alertDialog.show();
    	}
    	else{
    		this.mCallBack.onDownloadSharedFilesTaskFinished(mFileIds, mAttachFromFiles);
    	}
    }

    @Override
    protected void onCancelled() {
        // AsyncTask runs this instead of onPostExecute after cancel(), so neither the callback nor
        // the error alert runs.
        log("Download cancelled.");
    }


    /**
     * Returns true only if every name downloads. An empty name list returns true and leads to a
     * callback with an empty path list.
     */
    private Boolean downloadFilesBackground() {
        for (String fileSourceUrl : this.mFileNames) {
    	    // A null result or the text "0" (any case) counts as no downloadable file and fails
    	    // the whole batch.
    	    String fileUrl = CitronGoServicesProvider.getInstance().retrieveRemoteFileInfo(fileSourceUrl, "0");

    	    if ((fileUrl != null) && (!fileUrl.equalsIgnoreCase("0"))) {

    		    InputStream input = null;
    		    OutputStream output = null;
    		    try {
                    URLConnection fileDownloadConnection = new URL(fileUrl).openConnection();
                    fileDownloadConnection.connect();
                    // URLConnection reports -1 when the length is unknown, so only an explicit
                    // zero length is rejected and an unknown length still downloads.
                    if (fileDownloadConnection.getContentLength() != 0) {

                    	Map<String, List<String>> responseHeaders = fileDownloadConnection.getHeaderFields();

                    	log("Response headers:" + responseHeaders);
                    	// A missing or unparsable Content-Disposition gives null, which fails the
                    	// batch at the else branch below.
                    	String targetFileName = extractTargetFileName(fileDownloadConnection.getHeaderField("Content-Disposition"));

                        if (targetFileName != null) {
                            File downloadsFolder = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads));
                            File outputFile = new File(downloadsFolder, targetFileName);
                            // Rejects names that resolve outside Downloads. For example,
                            // "../x.txt" canonicalises to the parent folder and returns false
                            // before anything is written.
                            if (!isInsideFolder(downloadsFolder, outputFile)) {
                                log("Target file name is outside the downloads folder: " + targetFileName);
                                return false;
                            }
                    		// The session's OTA encryption flag is passed to prepareInputStream
                    		// for the response stream.
                    		boolean useEncryption = SessionData.getInstance().getUseOTAEncryption();
                    		input = FileSystemOperations.prepareInputStream(fileDownloadConnection.getInputStream(), false, useEncryption, true);
                            mOutputFile = outputFile;
                            output = FileSystemOperations.getOutputStream(mOutputFile, FileSystemOperations.MODE_AUTO);

                            // The cancellation check runs once per 4096-byte chunk, so a cancel
                            // takes effect within one read.
                            byte data[] = new byte[4096];
                    		int count;
                            while ((count = input.read(data)) != -1) {
                            	// On cancel the partial file is removed and false is returned,
                            	// though onPostExecute won't run for a cancelled task.
                            	if (this.isCancelled()) {
                                    log("Is cancelled.");
                            		 // need to close streams and delete incomplete file
                            		output.flush();
                                    output.close();
                                    input.close();
                                    boolean deleted = mOutputFile.delete();
                                    log("File " + mOutputFile.getPath() + (deleted ? " deleted." : " could not be deleted."));
                                    return false;
                            	}
                                output.write(data, 0, count);
                            }

                            output.flush();
                            output.close();
                            input.close();

                            // The path is recorded only after both streams close. Clearing
                            // mOutputFile then keeps a later failure from deleting this finished
                            // file.
                            mFileIds.add(mOutputFile.getAbsolutePath());
                            mOutputFile = null;

                        } else {
                        	return false;
                    	}
                    } else {
                    	return false;
                    }
                } catch (Exception e) {
                	IOUtils.closeQuietly(output);
                	IOUtils.closeQuietly(input);
                	if (mOutputFile != null) {
                		boolean deleted = mOutputFile.delete();
                		log("File " + mOutputFile.getPath() + (deleted ? " deleted." : " could not be deleted."));
                	}
                    log("RemoteFileDownloadWorker exception : " + e.getMessage());
                    return false;
                }
    	    } else {
    		    return false;
    	    }
        }
       return true;
    }


    /**
     * Accepts only a header of exactly two ';'-separated parts, the first being "attachment", and
     * a second part of exactly two '='-separated pieces. For example, attachment; filename="a.pdf"
     * gives a.pdf, while an inline disposition or one with an extra parameter gives null.
     */
    private String extractTargetFileName(final String contentDispositionHeader){

    	String targetFileName = null;
		if (contentDispositionHeader != null) {
			final String[] contentDispositionHeaderData = StringUtils.split(contentDispositionHeader, ';');
			if (contentDispositionHeaderData != null && contentDispositionHeaderData.length == 2 && contentDispositionHeaderData[0] != null && contentDispositionHeaderData[0].equalsIgnoreCase("attachment")) {
				final String[] fileNameData = StringUtils.split(contentDispositionHeaderData[1], '=');
				if (fileNameData != null && fileNameData.length == 2 && fileNameData[0] != null) {
					// The plain filename form strips every double quote from the value.
					if (fileNameData[0].trim().equalsIgnoreCase("filename")){
						targetFileName = StringUtils.remove(fileNameData[1], "\"");
					}
					else if (fileNameData[0].equalsIgnoreCase(" filename*") || fileNameData[0].equalsIgnoreCase("filename*")) {
						final String encodedName = fileNameData[1];
						try {
							targetFileName = URLDecoder.decode(StringUtils.remove(StringUtils.remove(encodedName, "UTF-8''"), "\""), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							// A decoding failure leaves the result null, so the download fails.
							Timber.e(e.getMessage());
						}
					}
				}
			}
		}
		return targetFileName;
	}


    /**
     * Compares canonical paths. The trailing separator stops a sibling such as /x/Downloads2/f
     * from matching the prefix /x/Downloads.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    private void log(String message) {
        Timber.d(message);
    }
}
