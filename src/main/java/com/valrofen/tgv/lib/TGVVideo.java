package com.valrofen.tgv.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class TGVVideo extends FrameLayout implements OnCompletionListener, OnErrorListener, OnPreparedListener {

    private final String debugTag = "TGVVideo";

    private final int frameWidth = 300;
    private final int frameHeight = 200;

    private final int marginLeft = 40;
    private final int marginTop = 40;
    private final int marginRight = 40;
    private final int marginBottom = 60;
    private final int videoDefaultWidth = 176;
    private final int videoDefaultHeight = 144;
    private final int skipSpeed = 500;

    private Context context;
    private VideoView videoView;

    private TGVDisplayInterface tgvDisplay;

    private int videoWidth;
    private int videoHeight;

    private VideoState state;

    private boolean looping;

    private MediaPlayer currentMediaplayer;

    private Handler msgQueue;

    public TGVVideo(Context video_context, TGVDisplayInterface display) {

        super(video_context);
        context = video_context;
        tgvDisplay = display;
        initVideo();
        FrameLayout.LayoutParams frameLP = new FrameLayout.LayoutParams(frameWidth, frameHeight,
                                                                        Gravity.LEFT);
        /* Hide the view now */
        frameLP.leftMargin = -(frameWidth - 1);
        setLayoutParams(frameLP);
        videoView = new VideoView(context);

        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);

        addView(videoView);
        setFocusable(true);

        msgQueue = new Handler(Looper.getMainLooper());
    }

    public static boolean isVideoEnabled() {
        return nativeIsVideoEnabled();
    }

    private static native boolean nativeIsVideoEnabled();

    public boolean getLooping() {
        return looping;
    }

    private boolean play() {
        TGVLog.d(debugTag, "play");
        if (state != VideoState.Prepared && state != VideoState.Paused)
        {
            return false;
        }

        videoView.start();
        state = VideoState.Started;

        return true;
    }

    private void pausePlaying() {
        TGVLog.d(debugTag, "pausePlaying");

        if (state == VideoState.Prepared) {
            play();
        }

        if (videoView.isPlaying()) {
            videoView.pause();
            state = VideoState.Paused;
        }
    }

    private void stop() {
        TGVLog.d(debugTag, "stop");
        videoView.stopPlayback();
        state = VideoState.Stopped;

        setPosition(0, 0, 1, 1);
    }

    //Skip forward in the video
    private void fastForward() {
        TGVLog.d(debugTag, "fastForward");
        videoView.seekTo(videoView.getCurrentPosition() + skipSpeed);
    }

    //Skip backward in the video
    private void fastReverse() {
        TGVLog.d(debugTag, "stop");
        videoView.seekTo(videoView.getCurrentPosition() - skipSpeed);
    }

    private void create(final String path) {
        TGVLog.d(debugTag, "create");
        state = VideoState.Initialized;
        looping = true;

        final TGVVideo video = this;

        msgQueue.post(new Runnable() {
            public void run() {
                try {
                        TGVLog.d(debugTag, "path:" + path);
                        videoView.setVideoPath(path);
                }catch (IllegalStateException e) {
                        video.notifyError();
                }
            }
        });
    }

    private void destroy() {
        TGVLog.d(debugTag, "destroy");
        stop();
    }

    private void seekFromBeginningTo(int pos) {
        TGVLog.d(debugTag, "seek from beginning to " + pos);
        videoView.seekTo(pos);
    }

    private void seekFromCurPosTo(int pos) {
        TGVLog.d(debugTag, "seek from current position to " + pos);
        videoView.seekTo(videoView.getCurrentPosition() + pos);
    }

    private boolean setVolume(int leftVolume) {
        TGVLog.d(debugTag, "setVolume");

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int volumeMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int localVolumeMax = 15;

        int localVolume = (volumeMax * leftVolume) / localVolumeMax;

        am.setStreamVolume(AudioManager.STREAM_MUSIC, localVolume, 0);

        return true;
    }

    //Call to get the current width of the video in pixels.
    private int getVideoWidth() {
        TGVLog.d(debugTag, "getVideoWidth");
        return videoWidth;
    }

    //Call to get the current height of the video in pixels.
    private int getVideoHeight() {
        TGVLog.d(debugTag, "getVideoHeight");
        return videoHeight;
    }

    //Call to get the duration of the video.
    private int getVideoDuration() {
        TGVLog.d(debugTag, "getVideoDuration");
        return currentMediaplayer.getDuration();
    }

    private int claimFrame() {
        TGVLog.d(debugTag, "claimFrame");
        return 0;
    }

    private int releaseFrame() {
        TGVLog.d(debugTag, "releaseFrame");
        return 0;
    }

    private void setLooping(boolean loop) {
        TGVLog.d(debugTag, "setLooping");
        looping = loop;
    }

    //Call to get the current time of the video.
    private int getCurrentTime() {
        TGVLog.d(debugTag, "getCurrentTime");
        return videoView.getCurrentPosition();
    }

    //Call to scale video.
    private void setScale(int factor) {
        TGVLog.d(debugTag, "setScale");
        int x = videoView.getLeft();
        int y = videoView.getTop();
        int w = intTimesFixed1616(videoWidth, factor);
        int h = intTimesFixed1616(videoHeight, factor);
        setPosition(x, y, w, h);
    }

    private int intTimesFixed1616(int integer, int fixed1616) {
        int result = 0;
	//isolate integer of fixed1616 fixed point
        int intOfFixed1616 = (fixed1616 >> 16) & 0x0000ffff;
        //isolate fraction of fixed1616 fixed point
        int fractionOfFixed1616 = fixed1616 & 0x0000ffff;
        /* Need to iterate over all 16 bits of the fractional part
         * If a bit is 1, add as if it was a number so in case
         * of of bit 0 is 1 add integer<<0 the value of the integer to result
         * in case of bit 1 is 1 add integer<<1 to the result
         * ... basically the same rules as in base 2 and 10
         */
        if(integer<0) {
            result = 0;
        } else {
            for(int i=0;i<16;i++) {
                if(((fractionOfFixed1616>>i)&0x01)==0x01) {
                    result = result + (integer << i);
                }
            }
            /* Now we have the fractional part times integer; if the
             * most significant bit of the fractional result is 1,
             * round up by adding 1 to the integer part
             */
            if((result&0x00008000)==0x00008000) {
                result = result + 0x00010000;
            }
            /* Now all we need to do is to truncate the fractional part and add
             * the product of the integer part
             */
            result = result>>16;
            result = result + (integer * intOfFixed1616);
        }
        return result;
    }

    //Call to set dispay rectangle for the video.
    private void setPosition(final int x, final int y, final int w, final int h) {

        msgQueue.post(new Runnable() {
            public void run() {
                int offsetX = 0;
                if ((x - frameWidth) < 0) {
                    offsetX = frameWidth;
                }

                int left = x;
                int top = y;

                int layoutW = w;
                int layoutH = (int) ((float)(videoHeight * w) / videoWidth);
                if (layoutH <= h) {
                    top += (h - layoutH) / 2;
                } else {
                    layoutH = h;
                    layoutW = (int) ((float)(videoWidth * h) / videoHeight);
                    left += (w - layoutW) / 2;
                }

                videoView.layout(left + offsetX, top, left + offsetX + layoutW, top + layoutH);

                TGVLog.d(debugTag, "setPosition:x,y,w,h=" + (left+offsetX)+","+ top +","+(left+offsetX+layoutW)+","+(top+layoutH) );
            }
        });
    }

    private int getThumbnail() {
        TGVLog.d(debugTag, "getThumbnail");
        return 0;
    }
    private int freeThumbnail() {
        TGVLog.d(debugTag, "freeThumbnail");
        return 0;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        TGVLog.d(debugTag, "onCompletion");
        state = VideoState.Paused;
        if (looping) {
            play();
        } else {
            nativeNotifyEOF();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        TGVLog.d(debugTag, "onPrepared called");

        state = VideoState.Prepared;
        currentMediaplayer = mp;

        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();

        // Fall back to a default size when the player reports no video size
        if (videoWidth <= 0 || videoHeight <= 0) {
            videoWidth = videoDefaultWidth;
            videoHeight = videoDefaultHeight;
        }

        nativeNotifyPrepared();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        TGVLog.e(debugTag, "onError--->   what:"+what+"    extra:"+extra);
        state = VideoState.Error;
        nativeNotifyError();
        return false;
    }

    public void notifyError()
    {
        nativeNotifyError();
    }

    private native void initVideo();

    private native void nativeNotifyPrepared();
    private native void nativeNotifyError();
    private native void nativeNotifyEOF();

    private enum VideoState
    {
        Initialized,
        Prepared,
        Started,
        Stopped,
        Paused,
        Error
    }

}
