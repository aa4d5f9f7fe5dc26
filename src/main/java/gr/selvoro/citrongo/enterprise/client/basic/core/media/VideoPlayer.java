/*
 * Runs video playback as a full-screen activity around a VideoView and reports start, finish,
 * touch and failure events to a MediaListener playback listener. The state that other code reads
 * without a reference to the activity lives in static fields: the status, the listener and the
 * view. A shared-preference flag, set in onResume and removed in onDestroy, marks the player as
 * running. Callers launch the activity and send commands through sendActionToPlayer, which starts
 * it with an action id. onNewIntent handles that id when the intent reaches an existing instance,
 * while onCreate reads the same extras as load parameters.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.media;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.entities.MediaListener;

import timber.log.Timber;

public class VideoPlayer extends BaseSherlockActivity implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * These action ids travel under ACTION_ID and are dispatched in onNewIntent.
     */
    public final static int ACTION_CLOSE_VIDEO_PLAYER = 100;
    public final static int ACTION_LOAD_VIDEO_PLAYER = 200;
    public final static int ACTION_RESUME_VIDEO_PLAYER = 300;
    public final static int ACTION_PAUSE_VIDEO_PLAYER = 400;
    public final static int ACTION_STOP_VIDEO_PLAYER = 500;
    public final static int ACTION_SEEKTO_VIDEO_PLAYER = 600;
    public final static String EXTRA_SEEK_TIME = "seekTo";
    public final static String PLAYER_IS_ACTIVE_FLAG = "is_video_player_active";
    private final static String EXTRA_IS_PLAYING = "is_playing";
    private final static String EXTRA_POSITION = "position";
    private final static String EXTRA_PATH = "path";
    private final static String EXTRA_HIDE_CONTROLS = "hideMediaControls";
    private final static String EXTRA_LOOP = "loop";
    private final static String EXTRA_ID = "id";
    private static final String ACTION_ID = "action_id";
    /**
     * This field is static, so getStatus(Context) can read it without the activity; onDestroy sets
     * it to null.
     */
    private static String mStatus;
    private static MediaListener.OnMediaPlayback mListener;
    /**
     * The view is static so getDurationData(Context) can reach it. It is null after onDestroy,
     * while the instance control methods assume it is set.
     */
    private static VideoView mVideoPlayer;
    private ProgressBar loader;
    private boolean wasPlaying;
    private boolean hideMediaControls;
    private int loop;
    /**
     * Holds milliseconds from saved state, or -1 when nothing is pending for onResume.
     */
    private int position = -1;
    private String mId;
    private String mPath;

    private void setStatus(String status) {
        mStatus = status;
    }

    /**
     * Reports not_running whenever the preference flag is unset, whatever mStatus holds.
     */
    public static String getStatus(Context ctx) {
        if (isVideoPlayerRunning(ctx))
            return mStatus;

        return "not_running";
    }

    /**
     * Returns null when the flag is unset or the view is gone. Otherwise it returns [duration,
     * position] in seconds by integer division.
     */
    public static int[] getDurationData(Context ctx) {
        return isVideoPlayerRunning(ctx) && mVideoPlayer != null ? new int[] { mVideoPlayer.getDuration() / 1000, mVideoPlayer.getCurrentPosition() / 1000 }
                : null;
    }

    /**
     * Acts only while playing, so a paused video keeps both its position and its paused status.
     */
    public void stopVideo() {
        if (mVideoPlayer.isPlaying()) {
            mVideoPlayer.pause();
            mVideoPlayer.seekTo(0);
            setStatus("stopped");
        }
    }

    public void pauseVideo() {
        if (mVideoPlayer.canPause()) {
            mVideoPlayer.pause();
            setStatus("paused");
        }
    }

    public void resumeVideo() {
        if (!mVideoPlayer.isPlaying()) {
            mVideoPlayer.start();
            setStatus("playing");
        }
    }

    /**
     * Reports onStart on every call, even when the video is already playing. Both initVideo and
     * onPrepared call this, so a load that reaches onPrepared reports onStart twice.
     */
    public void playVideo() {
        if (!mVideoPlayer.isPlaying()) {
            mVideoPlayer.start();
            setStatus("playing");
        }
        if (mListener != null) {
            mListener.onStart();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.media_player);
        ControlActionBar();

        // On recreation, saved state is read in place of the intent. Only this path restores
        // position and wasPlaying, which onResume then applies.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(EXTRA_POSITION, -1);
            wasPlaying = savedInstanceState.getBoolean(EXTRA_IS_PLAYING, false);
            mPath = savedInstanceState.getString(EXTRA_PATH);
            hideMediaControls = savedInstanceState.getBoolean(EXTRA_HIDE_CONTROLS);
            loop = savedInstanceState.getInt(EXTRA_LOOP);
            mId = savedInstanceState.getString(EXTRA_ID);
        } else {
            // A first launch reads the extras made by buildStartupParameters. The action id that
            // sendActionToPlayer adds is not examined here, so any launch that carries a path
            // loads it.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mPath = extras.getString(EXTRA_PATH);
                hideMediaControls = extras.getBoolean(EXTRA_HIDE_CONTROLS);
                loop = extras.getInt(EXTRA_LOOP);
                mId = extras.getString(EXTRA_ID);
            }

        }

        mVideoPlayer = (VideoView) findViewById(R.id.video_player_view);
        loader = (ProgressBar) findViewById(R.id.video_player_loader);

        loader.setVisibility(View.VISIBLE);

        // A missing or empty path reports a failure and closes the screen without setting a
        // status.
        if (mPath != null && !mPath.isEmpty()) {
            initVideo();
        } else {
            if (mListener != null) {
                mListener.onFail("Video player needs a valid path/url");
            }
            finish();
        }
    }

    private void ControlActionBar() {
        ActionBar mActionBar = getActionBar();

        if (mActionBar != null) {
            mActionBar.hide();
        }
    }

    /**
     * The listeners are attached before setVideoPath, so preparation, completion and errors from
     * this source reach this activity. The status is set to preparing, and then playVideo sets it
     * to playing right away; onPrepared later sets ready and calls playVideo again.
     */
    private void initVideo() {
        setStatus("preparing");
        setupMediaControls();
        mVideoPlayer.setOnErrorListener(this);
        mVideoPlayer.setOnCompletionListener(this);
        mVideoPlayer.setOnPreparedListener(this);

        mVideoPlayer.setVideoPath(mPath);
        mVideoPlayer.requestFocus();

        playVideo();
    }

    /**
     * When controls are hidden, touches go to the listener. Returning false leaves each touch
     * event unconsumed.
     */
    private void setupMediaControls() {
        if (hideMediaControls == false) {
            MediaController controller = new MediaController(mVideoPlayer.getContext());
            controller.setAnchorView(mVideoPlayer);
            controller.setMediaPlayer(mVideoPlayer);
            controller.bringToFront();
            controller.setEnabled(true);
            mVideoPlayer.setMediaController(controller);
        } else {
            mVideoPlayer.setMediaController(null);
            mVideoPlayer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mListener != null) {
                        mListener.onTouched();
                    }
                    return false;
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Position is in milliseconds and is applied in the first onResume after the recreation.
        outState.putInt(EXTRA_POSITION, mVideoPlayer.getCurrentPosition());
        outState.putBoolean(EXTRA_IS_PLAYING, mVideoPlayer.isPlaying());
        outState.putString(EXTRA_PATH, mPath);
        outState.putBoolean(EXTRA_HIDE_CONTROLS, hideMediaControls);
        outState.putInt(EXTRA_LOOP, loop);
        outState.putString(EXTRA_ID, mId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // commit writes synchronously, so isVideoPlayerRunning sees the flag as soon as this
        // returns. The flag stays set while the video is paused or stopped, and only onDestroy
        // removes it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PLAYER_IS_ACTIVE_FLAG, true).commit();

        // Playback restarts before the saved position is applied. Both come from the state saved
        // before a recreation and are applied on the first resume only.
        if (wasPlaying) {
            mVideoPlayer.start();
            wasPlaying = false;
        }
        if (position != -1) {
            mVideoPlayer.seekTo(position);
            position = -1;
        }
    }

    private void releaseStop() {
        if (mVideoPlayer != null) {
            mVideoPlayer.stopPlayback();
        }
    }

    @Override
    protected void onDestroy() {
        releaseStop();
        releaseResources();

        super.onDestroy();
    }

    private void releaseResources() {
        // Clears the shared static state, so status and duration queries stop reporting this
        // instance. The listener is kept when the screen is only recreated, as on a rotation, so
        // the new instance still reports to it.
        setStatus(null);
        if (isFinishing()) {
            mListener = null;
        }
        mVideoPlayer = null;

        // Once the flag is removed, getStatus reports not_running and sendActionToPlayer drops
        // every action except load.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(PLAYER_IS_ACTIVE_FLAG).commit();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mVideoPlayer.isPlaying()) {
            mVideoPlayer.stopPlayback();
        }
        if (mListener != null) {
            mListener.onFinish();
        }
        // Only a loop value of 1 replays, and it replays after every completion. Other values stop
        // after one play, and the status then reads stopped.
        if (loop == 1) {
            playVideo();
        } else {
            setStatus("stopped");
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Timber.d("Video error code: " + what);
        if (mListener != null) {
            mListener.onFail("Video error code: " + what);
        }
        finish();
        return true;
    }

    public static void setMediaListener(MediaListener.OnMediaPlayback listener) {
        mListener = listener;
    }

    /**
     * Builds the extras that a first launch reads. For example, buildStartupParameters("a", path,
     * true, 1) opens the video with controls hidden and replays it after each completion.
     */
    public static Bundle buildStartupParameters(String id, String path, boolean hideMediaControls, int loop) {
        Bundle parameter = new Bundle();
        parameter.putString(EXTRA_ID, id);
        parameter.putString(EXTRA_PATH, path);
        parameter.putBoolean(EXTRA_HIDE_CONTROLS, hideMediaControls);
        parameter.putInt(EXTRA_LOOP, loop);
        return parameter;
    }

    /**
     * A load is always sent, and any other action is sent only while the preference flag is set;
     * otherwise this returns false. A non-null extra bundle is changed in place to carry the
     * action id.
     */
    public static boolean sendActionToPlayer(Context ctx, int action, Bundle extra) {
        if (action == ACTION_LOAD_VIDEO_PLAYER || isVideoPlayerRunning(ctx)) {
            Intent playerIntent = new Intent(ctx, VideoPlayer.class);
            if (extra != null){
                extra.putInt(ACTION_ID, action);
                playerIntent.putExtras(extra);
            } else {
                playerIntent.putExtra(ACTION_ID, action);
            }
            ctx.startActivity(playerIntent);
            return true;
        }
        return false;
    }

    /**
     * Takes milliseconds; a value past the duration is ignored without notice.
     */
    public void seekToVideo(int seekTo) {
        if (mVideoPlayer.getDuration() >= seekTo) {
            mVideoPlayer.seekTo(seekTo);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // A missing action id reads as 0, which matches no case.
            int action = extras.getInt(ACTION_ID);
            switch (action) {
                case ACTION_CLOSE_VIDEO_PLAYER:
                    finish();
                    break;
                case ACTION_LOAD_VIDEO_PLAYER:
                    // With the same id, a video that is not playing and can seek backward resumes
                    // instead of reloading. In every other case the new extras replace the current
                    // parameters, and the video is stopped and prepared again.
                    if (mId != null && extras.getString(EXTRA_ID) != null) {
                        if (mId.equals(extras.getString(EXTRA_ID)) && mVideoPlayer.canSeekBackward() && !mVideoPlayer.isPlaying()) {
                            resumeVideo();
                            break;
                        }
                    }
                    mPath = extras.getString(EXTRA_PATH);
                    hideMediaControls = extras.getBoolean(EXTRA_HIDE_CONTROLS);
                    loop = extras.getInt(EXTRA_LOOP);
                    mId = extras.getString(EXTRA_ID);
                    loader.setVisibility(View.VISIBLE);
                    releaseStop();
                    initVideo();
                    break;
                case ACTION_PAUSE_VIDEO_PLAYER:
                    pauseVideo();
                    break;
                case ACTION_RESUME_VIDEO_PLAYER:
                    resumeVideo();
                    break;
                case ACTION_STOP_VIDEO_PLAYER:
                    stopVideo();
                    // falls through: a stop may also carry a seek time
                case ACTION_SEEKTO_VIDEO_PLAYER:
                    // Only values above 0 seek, so a stop without a seek time keeps the position
                    // at 0 where stopVideo left it.
                    int seekTo = extras.getInt(EXTRA_SEEK_TIME);
                    if (seekTo > 0)
                        seekToVideo(seekTo);
                    break;
            }
        }
    }

    /**
     * Reads the persisted flag, so the result reflects what onResume and onDestroy last wrote
     * rather than whether an activity object exists.
     */
    public static boolean isVideoPlayerRunning(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PLAYER_IS_ACTIVE_FLAG, false);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Hides the loader once the source is ready. The status passes through ready before
        // playVideo sets it to playing, if the video was not already playing.
        loader.setVisibility(View.GONE);
        setStatus("ready");
        playVideo();
    }

}
