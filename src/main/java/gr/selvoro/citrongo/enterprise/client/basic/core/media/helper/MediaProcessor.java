/*
 * Resolves a media file name to a local temporary copy on a background thread and reports the file
 * or a failure to a listener. Calling execute runs onPreExecute, which may show a loading dialog,
 * then getFile in the background. executeResponse then runs on the main thread: it dismisses the
 * dialog and calls onComplete when the resolved file exists, or onFail otherwise. Two static
 * helpers hand a resolved file either to the in-app video player or to an external audio viewer.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.media.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.VideoPlayer;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.ResourceHelper;

import java.io.File;

/**
 * Loads a media file in the background and reports the result to a listener.
 */
public class MediaProcessor extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private String mFileName;
    private String mFolderId;
    private String mType;
    private boolean mUseLoader;
    private ProgressDialog mProgressDialog;
    private onCompletionListener mListener;
    private File mFinalFile;
    private boolean isLocalFile;

    public MediaProcessor(Context mContext, String fileName,
                          String mType, String mFolderId,
                          boolean mUseLoader, onCompletionListener mListener) {

        this.mContext = mContext;
        // The name is trimmed so stray whitespace does not end up in the paths that getFile
        // builds.
        this.mFileName = fileName.trim();
        this.mType = mType;
        this.mFolderId = mFolderId;
        this.mListener = mListener;
        this.mUseLoader = mUseLoader;
    }

    public File getFile() {

        this.mFinalFile = new File(FileSystemLocations.getExternalTempDataDirPath() + "/" +
                this.mFolderId + "/" +
                this.mFileName.replace("goresourcefiles://", "").replace("golocalfiles://", ""));

        if (!this.mFinalFile.exists()) {
            if (this.mFileName.startsWith("goresourcefiles://") &&
                    this.mFolderId != null &&
                    !this.mFolderId.isEmpty()) {
                //resolve the file inside the application resources folder
                this.mFileName = this.mFileName.replace(
                        "goresourcefiles://",
                        FileSystemLocations.getApplicationResourcesDirAbsolutePath() + "/" +
                                this.mFolderId + "/"
                );
                this.mFinalFile = new File(this.mFileName);
            }
            // Case the stream is coming from a local file in the file system.
            else if (this.mFileName.startsWith("golocalfiles://")) {
                this.isLocalFile = true;
                this.mFinalFile = ResourceHelper.getFileContentsFromLocalSystem(this.mFileName);
            } else if (this.mFileName != null && !this.mFileName.isEmpty()) {
                //prepend the local app media path
                this.mFileName = FileSystemLocations.getApplicationResourcesDirAbsolutePath() + "/" +
                        this.mFolderId + "/" + this.mFileName;
                this.mFinalFile = new File(this.mFileName);
            }
            //copy file to local temp
            this.mFinalFile = ResourceHelper.performCopy(this.mFinalFile, this.isLocalFile, this.mFolderId);
        }
        // mFinalFile is read later by executeResponse, so getFile must run first; doInBackground
        // makes sure of that when the task is executed.
        return this.mFinalFile;

    }

    public void executeResponse() {
        stopProgressDialog();
        // Success depends only on the resolved file existing, so a null mFinalFile and a missing
        // file both end in onFail.
        if (this.mFinalFile != null && this.mFinalFile.exists()) {
            sendResult(false);
        } else {
            sendResult(true);
        }
    }

    @Override protected void onPreExecute() {

        // The dialog is created here, on the main thread before the background work starts, and
        // executeResponse dismisses it.
        if (this.mUseLoader) {
            this.mProgressDialog = ProgressDialog.show(
                    this.mContext, null, this.mContext.getString(R.string.webview_media_file_loading), false);
            this.mProgressDialog.show();
        }
    }

    @Override protected Void doInBackground(Void... params) {
        getFile();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        executeResponse();

    }


    private void sendResult(boolean isError) {
        // With a null listener the result is dropped without notice.
        if (this.mListener != null) {
            if (isError) {
                this.mListener.onFail();
            } else {
                this.mListener.onComplete(this.mFinalFile);
            }
        }

    }


    public interface onCompletionListener {
        public void onComplete(File file);

        public void onFail();
    }

    //sends a start action to the video player
    public static void launchVideoPlayer(Context context,
                                         String id,
                                         File videoFile,
                                         boolean hideControllerOnStart,
                                         int forceCycles) {

        // Hands the absolute path, together with the id, the controller flag and forceCycles, to
        // VideoPlayer as start-up parameters of a load action.
        VideoPlayer.sendActionToPlayer(
                context,
                VideoPlayer.ACTION_LOAD_VIDEO_PLAYER,
                VideoPlayer.buildStartupParameters(
                        id,
                        videoFile.getAbsolutePath(),
                        hideControllerOnStart,
                        forceCycles
                )
        );

    }

    public static void launchExternalAudioPlayer(Context context, File audioFile) {

        Intent viewMediaIntent = new Intent();
        viewMediaIntent.setAction(Intent.ACTION_VIEW);
        viewMediaIntent.setDataAndType(Uri.fromFile(audioFile), "audio/*");
        context.startActivity(viewMediaIntent);

    }

    private void stopProgressDialog() {
        // Dismisses only a dialog that this task created and that is still showing, so calling it
        // when no loader was used does nothing.
        if (this.mUseLoader && this.mProgressDialog != null) {
            if (this.mProgressDialog.isShowing()) {
                this.mProgressDialog.dismiss();
            }
        }
    }


}
