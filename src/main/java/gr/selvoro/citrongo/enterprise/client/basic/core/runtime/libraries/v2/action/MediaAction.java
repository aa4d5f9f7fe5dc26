/*
 * Runs script-side media commands chosen by the action name: video playback, several audio players
 * keyed by id, a single audio recorder, and status queries. Each call returns a Response straight
 * away. Longer work reports later by firing the caller's named callback in the caller scope, with
 * a status and an error message filled into a JSON template. Calls share state in three places.
 * The video source is stored on the host page by initializeVideo and read by playVideo. Audio
 * players live in the page's map from initializeAudio until releaseAudio. The recorder is reached
 * through AudioRecorder.getInstance(), so initializeAudioRecorder must come before start,
 * pause/resume, query and stop.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.media.MediaRecorder;
import android.os.Bundle;

import gr.selvoro.citrongo.enterprise.client.basic.core.media.AudioPlayer;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.VideoPlayer;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.entities.MediaListener;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.helper.MediaProcessor;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.recording.AudioRecorder;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.HTMLHostPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MediaAction extends Action {

    public MediaAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String scope, Properties reserved) throws Exception {
        // The host page owns the video source holder and the audio player map, so every branch
        // that touches either one depends on this lookup.
        HTMLHostPage htmlHostPage = ActionManager.getCallerPage(ActionManager.getCallerScope(scope));
        String mCallerScope = scope;
        // The template is built once, and callbackData is a string snapshot taken before the
        // switch. Each callback replaces @@STATUS@@ and @@ERRORMSG@@ in its own copy, so one
        // template serves both success and error. The recorder's onFinished instead adds results
        // to data itself and serializes it again.
        JSONObject data = createJSONCallBackResponse();
        String callbackData = data.toString();
        Response response;
        switch (mAction) {
            //video
            case "media.initializeVideo":
                // options is a JSON string, and getString throws JSONException when "source" is
                // missing, which leaves execute by exception rather than by a Response.
                JSONObject initializeVideoOptions = new JSONObject(input.getProperty("options"));
                String initializeVideoCallBack = input.getProperty("callback");
                String videoSource = initializeVideoOptions.getString("source");
                // Only the source is stored here and nothing is loaded; the success callback fires
                // immediately, and playVideo reads this value later.
                htmlHostPage.mVideoIdHolder = videoSource;
                ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(initializeVideoCallBack, callbackData.replace("@@STATUS@@", "success").replace("@@ERRORMSG@@", "")));
                response = composeResponse(true, null);
                break;
            case "media.playVideo":
                boolean mHasErrorVideo = false;
                JSONObject playVideoOptions = new JSONObject(input.getProperty("options"));
                String playVideoCallBack = input.getProperty("callback");
                String playVideoCallBackReserved = input.getProperty("touch");
                // loop is read as text and parsed with Integer.valueOf below, so a non-numeric
                // value throws NumberFormatException out of execute.
                String loop = playVideoOptions.getString("loop");
                String mVideoSource = htmlHostPage.mVideoIdHolder;
                // "initializeError" is the marker closeVideo writes, so playing after a close
                // reports that the player must be initialized first.
                if (mVideoSource.equals("initializeError")) {
                    mHasErrorVideo = true;
                    ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(playVideoCallBack, callbackData.replace("@@STATUS@@", "error").replace("@@ERRORMSG@@", String.format("%s error: Please initialize the Player first", mAction))));
                } else if (mVideoSource != null && !mVideoSource.isEmpty()) {
                    // Remote http or https sources go straight to the player; anything else is
                    // resolved by MediaProcessor into a local file for this application id.
                    if (mVideoSource.startsWith("http://") || mVideoSource.startsWith("https://")) {
                        VideoPlayer.sendActionToPlayer(VirtualMachine.getVMExecutionContext().getContext(), 200, VideoPlayer.buildStartupParameters(mVideoSource, mVideoSource, true, Integer.valueOf(loop)));
                    } else {
                        MediaProcessor mediaProcessor = new MediaProcessor(VirtualMachine.getVMExecutionContext().getContext(), mVideoSource, "video", htmlHostPage.getApplicationId(), true, null);
                        File file = mediaProcessor.getFile();
                        if (file != null && file.exists()) {
                            MediaProcessor.launchVideoPlayer(VirtualMachine.getVMExecutionContext().getContext(), mVideoSource, file, true, Integer.valueOf(loop));
                        } else {
                            mHasErrorVideo = true;
                            ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(playVideoCallBack, callbackData.replace("@@STATUS@@", "error").replace("@@ERRORMSG@@", "unable to load the file")));
                        }
                    }
                    // The listener is installed whenever a source was present, even when the local
                    // file could not be found. Finish and failure go to the "callback" function,
                    // and touches go to the "touch" function.
                    VideoPlayer.setMediaListener(new MediaListener.OnMediaPlayback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onFinish() {
                            ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(playVideoCallBack, callbackData.replace("@@STATUS@@", "success").replace("@@ERRORMSG@@", "")));

                        }

                        @Override
                        public void onTouched() {
                            ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(playVideoCallBackReserved, callbackData.replace("@@STATUS@@", "success").replace("@@ERRORMSG@@", "")));

                        }

                        @Override
                        public void onFail(String errorMessage) {
                            ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(playVideoCallBack, callbackData.replace("@@STATUS@@", "error").replace("@@ERRORMSG@@", errorMessage)));
                        }
                    });
                } else {
                    mHasErrorVideo = true;
                    ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(playVideoCallBack, callbackData.replace("@@STATUS@@", "error").replace("@@ERRORMSG@@", "missing source")));
                }

                // The immediate response only says whether playback was dispatched, and every
                // error path carries the same "unable to load the file" text; the specific reason
                // went out through the callback.
                response = !mHasErrorVideo ? composeResponse(true, null) : composeResponse(false, String.format("%s error: unable to load the file", mAction));
                break;
            case "media.seekVideo":
                JSONObject seekVideoOptions = new JSONObject(input.getProperty("options"));
                String seekVideoSec = seekVideoOptions.getString("time");
                Bundle bundle = new Bundle();
                // Seconds are scaled to milliseconds, so a time of "12" becomes 12000.
                bundle.putInt("seekTo", Integer.valueOf(seekVideoSec) * 1000);
                // A false result from sendActionToPlayer is reported as an inactive player, and
                // the same pattern is used by pause and stop.
                response = VideoPlayer.sendActionToPlayer(VirtualMachine.getVMExecutionContext().getContext(), 600, bundle) ? composeResponse(true, null) : composeResponse(false, String.format("%s error: Player is not active", mAction));
                break;
            case "media.pauseVideo":
                response = VideoPlayer.sendActionToPlayer(VirtualMachine.getVMExecutionContext().getContext(), 400, null) ? composeResponse(true, null) : composeResponse(false, String.format("%s error: Player is not active", mAction));
                break;
            case "media.stopVideo":
                response = VideoPlayer.sendActionToPlayer(VirtualMachine.getVMExecutionContext().getContext(), 500, null) ? composeResponse(true, null) : composeResponse(false, String.format("%s error: Player is not active", mAction));
                break;
            case "media.closeVideo":
                // The holder is reset whether or not the close reached the player, so the next
                // playVideo always needs initializeVideo again.
                if (VideoPlayer.sendActionToPlayer(VirtualMachine.getVMExecutionContext().getContext(), 100, null)) {
                    htmlHostPage.mVideoIdHolder = "initializeError";
                    response = composeResponse(true, null);
                } else {
                    htmlHostPage.mVideoIdHolder = "initializeError";
                    response = composeResponse(false, String.format("%s error: Player is not active", mAction));
                }
                break;
            //audio
            case "media.initializeAudio":
                boolean mHasError = false;
                JSONObject initializeAudioOptions = new JSONObject(input.getProperty("options"));
                String initializeAudioCallBack = input.getProperty("callback");
                String mAudioId = initializeAudioOptions.getString("id");
                String mAudioSource = initializeAudioOptions.getString("source");
                AudioPlayer audioPlayer = htmlHostPage.audioPlayerInstances.get(mAudioId);
                // Ids are unique per page: a second initialize with the same id fails without
                // touching the existing player.
                if (audioPlayer != null) {
                    response = composeResponse(false, String.format("%s error: id already exists", mAction));
                } else {
                    // This stays null when the local file is missing, so no player is created and
                    // the error callback is the only notice the caller gets.
                    String readyAudioSource = null;
                    if (mAudioSource.startsWith("http://") || mAudioSource.startsWith("https://")) {
                        readyAudioSource = mAudioSource;
                    } else {
                        MediaProcessor mediaProcessor = new MediaProcessor(VirtualMachine.getVMExecutionContext().getContext(), mAudioSource, "audio", htmlHostPage.getApplicationId(), true, null);
                        File file = mediaProcessor.getFile();
                        if (file != null && file.exists()) {
                            readyAudioSource = file.getAbsolutePath();
                        } else {
                            mHasError = true;
                            ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(initializeAudioCallBack, callbackData.replace("@@STATUS@@", "error").replace("@@ERRORMSG@@", "unable to load the file")));
                        }
                    }
                    if (readyAudioSource != null && !readyAudioSource.isEmpty()) {
                        // The init callback is fired from these preparation listener methods, not
                        // from this method, so its status reflects whether the player prepared.
                        htmlHostPage.audioPlayerInstances.put(mAudioId, new AudioPlayer(mAudioId, readyAudioSource, new MediaListener.OnMediaPreparation() {
                            @Override
                            public void onPrepared() {
                                ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(initializeAudioCallBack, callbackData.replace("@@STATUS@@", "success").replace("@@ERRORMSG@@", "")));
                            }

                            @Override
                            public void onFail(String errorMessage) {
                                ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(initializeAudioCallBack, callbackData.replace("@@STATUS@@", "error").replace("@@ERRORMSG@@", errorMessage)));
                            }

                        }));
                    }
                    // Success here means a player was registered in the map, not that it finished
                    // preparing.
                    response = !mHasError ? composeResponse(true, null) : composeResponse(false, String.format("%s error: unable to load the file", mAction));
                }
                break;
            case "media.playAudio":
                JSONObject playAudioOptions = new JSONObject(input.getProperty("options"));
                String playAudioCallBack = input.getProperty("callback");
                String playAudioId = playAudioOptions.getString("id");
                String loopAudio = playAudioOptions.getString("numberOfLoops");
                AudioPlayer audioManager = htmlHostPage.audioPlayerInstances.get(playAudioId);
                if (audioManager != null) {
                    // numberOfLoops is parsed with Integer.valueOf, so non-numeric text throws out
                    // of execute before anything plays.
                    audioManager.setLoop(Integer.valueOf(loopAudio));
                    // Each play call replaces the player's playback listener, so only the latest
                    // play callback receives finish or fail.
                    audioManager.setPlaybackListener(new MediaListener.OnMediaPlayback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onFinish() {
                            ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(playAudioCallBack, callbackData.replace("@@STATUS@@", "success").replace("@@ERRORMSG@@", "")));
                        }

                        @Override
                        public void onTouched() {

                        }

                        @Override
                        public void onFail(String errorMessage) {
                            ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(playAudioCallBack, callbackData.replace("@@STATUS@@", "error").replace("@@ERRORMSG@@", errorMessage)));
                        }
                    });
                    audioManager.playAudio();
                    response = composeResponse(true, null);
                } else {
                    response = composeResponse(false, String.format("%s error: Please init the audio again", mAction));
                }
                break;
            case "media.pauseAudio":
                JSONObject pauseAudioOptions = new JSONObject(input.getProperty("options"));
                String pauseAudioId = pauseAudioOptions.getString("id");
                audioPlayer = htmlHostPage.audioPlayerInstances.get(pauseAudioId);
                if (audioPlayer != null) {
                    audioPlayer.pauseAudio();
                    response = composeResponse(true, null);
                } else {
                    response = composeResponse(false, String.format("%s error: Please init the audio again", mAction));
                }
                break;
            case "media.seekAudio":
                JSONObject seekAudioOptions = new JSONObject(input.getProperty("options"));
                String seekAudioId = seekAudioOptions.getString("id");
                String seekAudioSec = seekAudioOptions.getString("time");
                audioPlayer = htmlHostPage.audioPlayerInstances.get(seekAudioId);
                if (audioPlayer != null) {
                    // seekToAudio returns null on success, or a message that is embedded in the
                    // failure response. The time is in seconds, so "3" seeks to 3000 ms.
                    String seekError = audioPlayer.seekToAudio(Integer.valueOf(seekAudioSec) * 1000);
                    response = seekError == null ? composeResponse(true, null) : composeResponse(false, String.format("%s error: %s", mAction, seekError));
                } else {
                    response = composeResponse(false, String.format("%s error: Please init the audio again", mAction));
                }
                break;
            case "media.stopAudio":
                JSONObject stopAudioOptions = new JSONObject(input.getProperty("options"));
                String stopAudioId = stopAudioOptions.getString("id");
                audioPlayer = htmlHostPage.audioPlayerInstances.get(stopAudioId);
                if (audioPlayer != null) {
                    audioPlayer.stopAudio();
                    response = composeResponse(true, null);
                } else {
                    response = composeResponse(false, String.format("%s error: Please init the audio again", mAction));
                }
                break;
            case "media.releaseAudio":
                JSONObject releaseAudioOptions = new JSONObject(input.getProperty("options"));
                String releaseAudioId = releaseAudioOptions.getString("id");
                audioPlayer = htmlHostPage.audioPlayerInstances.get(releaseAudioId);
                // The player is fetched before its map entry is cleared, so it can still be
                // released. The entry is cleared even when no player was found.
                htmlHostPage.clearAudioPlayerInstance(releaseAudioId);
                if (audioPlayer != null) {
                    audioPlayer.releaseAudio();
                    response = composeResponse(true, null);
                } else {
                    response = composeResponse(false, String.format("%s error: Please init the audio again", mAction));
                }
                break;
            //recorder
            case "media.initializeAudioRecorder":
                JSONObject initializeAudioRecorderOptions = new JSONObject(input.getProperty("options"));
                String folder = initializeAudioRecorderOptions.getString("folder");
                String duration = initializeAudioRecorderOptions.getString("duration");
                String quality = initializeAudioRecorderOptions.getString("quality");
                // Only one recorder can exist, reached through AudioRecorder.getInstance(), and an
                // existing one blocks a new initialize.
                if (AudioRecorder.getInstance() != null)
                    response = composeResponse(false, String.format("%s error: Already in recording mode", mAction));
                else {
                    String mRootPath = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root);
                    // folder is taken relative to the internal storage root. isInsideFolder
                    // rejects a folder that resolves outside it, such as "../x", and the folder
                    // must already exist.
                    File mFolderPath = new File(mRootPath + File.separator + folder);
                    if (!isInsideFolder(new File(mRootPath), mFolderPath))
                        response = composeResponse(false, String.format("%s error: Invalid folder", mAction));
                    else if (!mFolderPath.exists())
                        response = composeResponse(false, String.format("%s error: Folder doesn't exists", mAction));
                    else {
                        // The duration option is in seconds and is scaled to milliseconds, so "30"
                        // becomes 30000; quality is passed through unchanged.
                        AudioRecorder.MediaRecorderConfig mediaConfig = new AudioRecorder.MediaRecorderConfig(65536, 16, MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4, Integer.valueOf(duration) * 1000, quality);
                        // The remainder modulo Integer.MAX_VALUE lies in 0..2147483646, so the
                        // cast to int cannot overflow and the id string is never negative.
                        AudioRecorder.build(String.valueOf((int) (System.currentTimeMillis() % Integer.MAX_VALUE)), mediaConfig).setFolder(folder, mFolderPath.getAbsolutePath());
                        response = composeResponse(true, null);
                    }
                }
                break;
            case "media.startAudioRecorder":
                String startAudioRecorderCallback = input.getProperty("callback");
                // start needs an initialized recorder that is not already recording.
                if (AudioRecorder.getInstance() == null)
                    response = composeResponse(false, String.format("%s error: Please initialize the Recorder first", mAction));
                else if (AudioRecorder.getInstance().isRecording())
                    response = composeResponse(false, String.format("%s error: Already in recording mode", mAction));
                else {
                    // The recorder's result object arrives in onFinished and is sent as the single
                    // element of a "results" array added to the template.
                    AudioRecorder.getInstance().start(new AudioRecorder.OnProgressListener() {
                        @Override
                        public void onStarted() {

                        }

                        @Override
                        public void onFinished(JSONObject jsonObject) {
                            String finalCallBackResult;
                            try {
                                JSONArray results = new JSONArray();
                                results.put(jsonObject);
                                // This changes the shared template object; callbackData was
                                // serialized earlier and holds no results. If building the JSON
                                // fails, the failure is only logged and no callback fires.
                                data.put("results", results);
                                finalCallBackResult = data.toString().replace("@@STATUS@@", "success").replace("@@ERRORMSG@@", "");
                            } catch (JSONException e) {
                                Timber.d(e, e.getMessage());
                                return;
                            }
                            ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(startAudioRecorderCallback, finalCallBackResult));
                        }

                        @Override
                        public void onException(Exception e) {
                            // Falls back to the exception's string form when it has no message, so
                            // the error text is never null.
                            ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(startAudioRecorderCallback, callbackData.replace("@@STATUS@@", "error").replace("@@ERRORMSG@@", e.getMessage() != null ? e.getMessage() : String.valueOf(e))));
                        }
                    });
                    response = composeResponse(true, null);
                }
                break;
            case "media.pauseResumeAudioRecorder":
                if (AudioRecorder.getInstance() == null)
                    response = composeResponse(false, String.format("%s error: Please initialize the Recorder first", mAction));
                else {
                    // This branch toggles: a recording recorder is paused, and a paused one
                    // resumes through start(null) without a new listener. In any other state
                    // nothing happens, but the call still answers success.
                    if (AudioRecorder.getInstance().isRecording()) {
                        AudioRecorder.getInstance().pause(new AudioRecorder.OnPauseListener() {
                            @Override
                            public void onPaused(String activeRecordFileName) {

                            }

                            @Override
                            public void onException(Exception e) {

                            }
                        });
                    } else if (AudioRecorder.getInstance().isPaused()) {
                        AudioRecorder.getInstance().start(null);
                    }
                    response = composeResponse(true, null);
                }
                break;
            case "media.stopAudioRecorder":
                if (AudioRecorder.getInstance() == null)
                    response = composeResponse(false, String.format("%s error: Please initialize the Recorder first", mAction));
                else {
                    AudioRecorder.getInstance().releaseRecorder();
                    AudioRecorder.getInstance().retrieveData();
                    AudioRecorder.getInstance().destroySelf();
                    response = composeResponse(true, null);
                }
                break;
            //query
            case "media.queryAudio":
                JSONObject queryAudioOptions = new JSONObject(input.getProperty("options"));
                String queryAudioId = queryAudioOptions.getString("id");
                AudioPlayer mAudioPlayerInstance = htmlHostPage.audioPlayerInstances.get(queryAudioId);
                if (mAudioPlayerInstance == null)
                    response = composeResponse(false, String.format("%s error: Please initialize the Player first", mAction));
                else {
                    String status = mAudioPlayerInstance.getStatus();
                    // durationData holds the duration at index 0 and the position at index 1.
                    // Position is added as a number and duration as a string, and both are left
                    // out when the array is null.
                    int[] durationData = mAudioPlayerInstance.getDurationData();
                    JSONObject result = new JSONObject();
                    result.put("status", status);
                    if (durationData != null) {
                        result.put("position", durationData[1]);
                        result.put("duration", Integer.toString(durationData[0]));
                    }
                    response = composeResponse(result.toString(), null, true, null);
                }
                break;
            case "media.queryVideo":
                // A null status means no video player answered, which is reported as
                // uninitialized; unlike the audio query, position and duration are both strings
                // here.
                String status = VideoPlayer.getStatus(VirtualMachine.getVMExecutionContext().getContext());
                int[] durationData = VideoPlayer.getDurationData(VirtualMachine.getVMExecutionContext().getContext());
                if (status == null)
                    response = composeResponse(false, String.format("%s error: Please initialize the Player first", mAction));
                else {
                    JSONObject statusJson = new JSONObject();
                    statusJson.put("status", status);
                    if (durationData != null) {
                        statusJson.put("position", Integer.toString(durationData[1]));
                        statusJson.put("duration", Integer.toString(durationData[0]));
                    }
                    response = composeResponse(statusJson.toString(), null, true, null);
                }
                break;
            case "media.queryAudioRecorder":
                if (AudioRecorder.getInstance() == null)
                    response = composeResponse(false, String.format("%s error: Please initialize the Recorder first", mAction));
                else {
                    status = AudioRecorder.getInstance().getStatus();
                    int currentDuration = AudioRecorder.getInstance().getCurrentDuration();
                    JSONObject result = new JSONObject();
                    result.put("status", status);
                    // Position is included only once the recorder reports a positive duration, so
                    // a zero reading leaves it out.
                    if (currentDuration > 0) {
                        result.put("position", Integer.toString(currentDuration));
                    }
                    response = composeResponse(result.toString(), null, true, null);
                }
                break;
            default:
                // An unknown action name yields a failed Response, not an exception.
                response = composeResponse(false, "Invalid action");
                break;
        }
        return response;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the check. The prefix ends
     * with a separator, so a sibling like "/root2" does not match base "/root", while the base
     * itself counts as inside. getCanonicalPath may throw IOException, which propagates out of
     * execute.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }
}
