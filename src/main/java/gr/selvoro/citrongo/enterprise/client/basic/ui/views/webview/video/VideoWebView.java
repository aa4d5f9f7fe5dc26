package gr.selvoro.citrongo.enterprise.client.basic.ui.views.webview.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import gr.selvoro.citrongo.enterprise.client.basic.core.media.helper.MediaProcessor;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;

import java.io.File;

import timber.log.Timber;

/**
 * WebView of the V2 pages. The page's video and audio elements are rewritten by
 * HtmlVideoAudioParser into images whose click calls Android.mediaClick(fileUrl, mode); this view
 * answers that call by copying the media file out of the application's folder and playing it
 * (video in the VideoPlayer, audio in the device's player).
 */
@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
public class VideoWebView extends WebView {

    private String mFolderId;
    private String mSelectedFile;

    public VideoWebView(Context context) {
        super(context);
        addJavascriptInterface(new MediaBridge(), "Android");
    }

    /** The application id, whose resources folder holds the page's media files. */
    public void setFolderId(String folderId) {
        mFolderId = folderId;
    }

    /** The media URL that the page requested last. */
    public void setSelectedFile(String selectedFile) {
        mSelectedFile = selectedFile;
    }

    /** Deletes the copies of the application's media files made for playing them. */
    public void clearTempFiles() {
        if (mFolderId != null && mFolderId.length() > 0) {
            FileSystemOperations.deleteFolderRecursive(new File(FileSystemLocations.getExternalTempDataDirPath(), mFolderId));
        }
    }

    private class MediaBridge {

        @JavascriptInterface
        public void mediaClick(final String fileUrl, final String mode) {
            post(new Runnable() {
                @Override
                public void run() {
                    openMedia(fileUrl, mode);
                }
            });
        }
    }

    private void openMedia(final String fileUrl, final String mode) {
        mSelectedFile = fileUrl;
        new MediaProcessor(getContext(), fileUrl, mode, mFolderId, true, new MediaProcessor.onCompletionListener() {
            @Override
            public void onComplete(File file) {
                if ("audio".equals(mode)) {
                    MediaProcessor.launchExternalAudioPlayer(getContext(), file);
                } else {
                    MediaProcessor.launchVideoPlayer(getContext(), fileUrl, file, false, 0);
                }
            }

            @Override
            public void onFail() {
                Timber.d("VideoWebView: media file not found " + fileUrl);
            }
        }).execute();
    }
}
