/*
 * Wraps one Android MediaPlayer for a single audio source, which the constructor loads and starts
 * preparing asynchronously. The preparation listener hears onPrepared or onFail, and the playback
 * listener, set later, hears onStart and onFinish. Play, pause, resume, stop and seek share a
 * saved position in mCurrentPosition and a status string. A loop count makes onCompletion replay
 * the track. After releaseAudio the player field is null, so the controls that check for null do
 * nothing.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.media;

import android.media.MediaPlayer;
import android.net.Uri;

import gr.selvoro.citrongo.enterprise.client.basic.core.media.entities.MediaListener;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public static final String ERROR_PLAYER_IS_NULL = "player has been destroyed";
    public static final String ERROR_DURATION_IS_SMALLER_THAN_SEEK = "duration is smaller than your value";

    private MediaPlayer mAudioPlayer = new MediaPlayer();
    private String mPath;
    private MediaListener.OnMediaPreparation mPreparationListener;
    private MediaListener.OnMediaPlayback mPlaybackListener;
    /**
     * currentTimeMillis modulo Integer.MAX_VALUE is non-negative and below Integer.MAX_VALUE, so
     * the cast to int keeps the value unchanged.
     */
    private int audioSessionId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
    private String playerId;
    private int mTimesToLoop = 0;
    /**
     * A value of -1 means no saved position. pauseAudio and seekToAudio set it in milliseconds,
     * and playAudio goes through resumeAudio while it is above zero.
     */
    private int mCurrentPosition = -1;
    private String mStatus;

    public AudioPlayer(String id, String path, MediaListener.OnMediaPreparation preparationListener) {
        playerId = id;
        mPath = path;
        mPreparationListener = preparationListener;

        mAudioPlayer.setAudioSessionId(audioSessionId);
        // If the data source fails, the constructor returns before the listeners are attached and
        // before prepareAsync runs. The status then stays null and onPrepared never fires.
        try {
            mAudioPlayer.setDataSource(VirtualMachine.getVMExecutionContext().getContext(), Uri.parse(mPath));
        } catch (IOException e) {
            if (mPreparationListener != null) {
                mPreparationListener.onFail(e.getMessage());
            }
            return;
        }

        mAudioPlayer.setOnCompletionListener(this);
        mAudioPlayer.setOnPreparedListener(this);
        mAudioPlayer.prepareAsync();
        setStatus("preparing");
    }

    private void setStatus(String status) {
        mStatus = status;
    }

    public String getStatus() {
        return mStatus;
    }

    /**
     * A value of -1 loops forever through MediaPlayer itself. A count above zero replays that many
     * extra times from onCompletion, so 3 gives four plays in all. Values below -1 change nothing.
     */
    public void setLoop(int loop) {
        if (loop == -1) {
            mTimesToLoop = 0;
            mAudioPlayer.setLooping(true);
        } else if (loop == 0) {
            mTimesToLoop = 0;
            mAudioPlayer.setLooping(false);
        } else if (loop == 1) {
            mTimesToLoop = 1;
            mAudioPlayer.setLooping(false);
        } else if (loop > 1) {
            mTimesToLoop = loop;
            mAudioPlayer.setLooping(false);
        }
    }

    public void setPlaybackListener(MediaListener.OnMediaPlayback listener) {
        mPlaybackListener = listener;
    }

    /**
     * Pausing and seeking to 0 keeps the player prepared, so playAudio can start again from the
     * beginning. The saved position is dropped so that playAudio does not resume from it.
     */
    public void stopAudio() {
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.pause();
                mAudioPlayer.seekTo(0);
            } else if("paused".equals(getStatus())){
                mAudioPlayer.seekTo(0);
            }

        }
        mCurrentPosition = -1;
        setStatus("stopped");
    }

    public void pauseAudio() {
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            mCurrentPosition = mAudioPlayer.getCurrentPosition();
            mAudioPlayer.pause();
            setStatus("paused");
        }
    }

    /**
     * Leaves the status unchanged and does not report onStart. playAudio sets the status to
     * playing after calling this.
     */
    public void resumeAudio() {
        if (mAudioPlayer != null && !mAudioPlayer.isPlaying()) {
            if (mCurrentPosition > 0) {
                mAudioPlayer.seekTo(mCurrentPosition);
            }
            mAudioPlayer.start();
            mCurrentPosition = -1;
        }
    }

    /**
     * Returns null on success, or one of the two error strings otherwise. A value equal to the
     * duration is accepted; with a duration of 5000 ms, a seekTo of 6000 returns
     * ERROR_DURATION_IS_SMALLER_THAN_SEEK.
     */
    public String seekToAudio(int seekTo) {
        if (mAudioPlayer != null) {
            if (mAudioPlayer.getDuration() >= seekTo) {
                mCurrentPosition = seekTo;
                mAudioPlayer.seekTo(seekTo);
            } else {
                return ERROR_DURATION_IS_SMALLER_THAN_SEEK;
            }
        } else {
            return ERROR_PLAYER_IS_NULL;
        }
        return null;
    }

    public void playAudio() {
        if (mAudioPlayer != null && !mAudioPlayer.isPlaying()) {
            if (mCurrentPosition > 0) {
                resumeAudio();
            } else {
                mAudioPlayer.start();
                if (mPlaybackListener != null) {
                    mPlaybackListener.onStart();
                }
            }
            setStatus("playing");
        }
    }

    /**
     * Returns duration and position in whole seconds by integer division, so 125900 ms gives 125.
     */
    public int[] getDurationData() {
        return mAudioPlayer != null ? new int[]{mAudioPlayer.getDuration() / 1000, mAudioPlayer.getCurrentPosition() / 1000}
                : null;
    }

    public void releaseAudio() {
        if (mAudioPlayer != null) {
            try {
                mAudioPlayer.stop();
            } catch (IllegalStateException e) {
                // The player was never prepared, so there is nothing to stop.
            }
            mAudioPlayer.release();
            // With the field null, the null checks in the control methods skip their work, and
            // getDurationData returns null.
            mAudioPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mPreparationListener != null) {
            mPreparationListener.onPrepared();
        }
        setStatus("ready");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mPlaybackListener != null) {
            mPlaybackListener.onFinish();
        }
        // The count drops after each replay, so a count of 2 replays on the first two completions
        // and stops after the third.
        if (mTimesToLoop > 0) {
            playAudio();
            mTimesToLoop--;
        }
    }
}
