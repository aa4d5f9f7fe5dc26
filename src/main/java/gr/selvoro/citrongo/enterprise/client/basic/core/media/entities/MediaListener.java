/*
 * Groups callback interfaces for how an audio recording ends or fails, for playback start, end,
 * touch and failure, and for whether media preparation succeeds.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.media.entities;

public class MediaListener {
    public interface OnAudioRecordingCallBack {
        void onError();

        void onFinish();
    }

    public interface OnMediaPlayback {

        void onStart();

        void onFinish();

        void onTouched();

        void onFail(String message);
    }

    public interface OnMediaPreparation {
        void onPrepared();

        void onFail(String message);
    }
}
