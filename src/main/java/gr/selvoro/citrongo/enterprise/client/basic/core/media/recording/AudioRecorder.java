/*
 * Records microphone audio through AudioRecord, writes the samples on a background thread to a
 * temporary chunk file, and at the end converts the accumulated PCM to WAV and reports its
 * metadata as JSON. build creates an instance in state "ready". start opens a new AudioRecord,
 * sets the status to "recording", starts the writer thread and starts a one-second Timer chain
 * that counts duration. The volatile status is the only signal the writer loop checks, so pause
 * and releaseRecorder change it first and then join the writer. Each pause appends the chunk to
 * the target .pcm file, and retrieveData appends the last chunk before converting.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.media.recording;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.ResourceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AudioRecorder {

    public interface OnException {
        void onException(Exception exception);
    }

    public interface OnProgressListener extends OnException {
        void onStarted();

        void onFinished(JSONObject json);
    }

    public interface OnPauseListener extends OnException {
        void onPaused(String path);
    }

    private final String mTargetRecordFileName;
    /**
     * The constructor sets this, so getInstance returns the most recently built recorder until
     * destroySelf clears it.
     */
    public static AudioRecorder mInstance;
    private AudioRecord mMediaRecorder;
    /**
     * Samples read per loop iteration; with BytesPerElement 2 each write is 2048 bytes.
     */
    private int BufferElements2Rec = 1024;
    private int BytesPerElement = 2;
    /**
     * Holds "unknown", "ready", "recording" or "paused"; it is volatile because the writer thread
     * and the timer thread both read it.
     */
    private volatile String mStatus;
    /**
     * Milliseconds counted by the timer chain in steps of 1000, reset to 0 only by
     * releaseRecorder.
     */
    private int mCurrentDuration;
    private OnProgressListener mOnProgressListener;
    private String mFolderName;
    private String mFolderPath;
    private final MediaRecorderConfig mMediaRecorderConfig;
    private Timer mTimer;
    private Thread mWriter;

    public int getCurrentDuration() {
        // Converts milliseconds to whole seconds, for example 3000 gives 3; returns -1 before the
        // first start has created an AudioRecord.
        return mMediaRecorder != null ? mCurrentDuration / 1000 : -1;
    }

    /**
     * retrieveData uses these values, so call this before finishing; otherwise the "fullpath" text
     * and the copy target are built from null.
     */
    public void setFolder(String folderName, String folderPath) {
        mFolderName = folderName;
        mFolderPath = folderPath;
    }

    static public AudioRecorder getInstance() {
        return mInstance;
    }

    static public AudioRecorder build(String targetFileName) {
        return build(targetFileName, MediaRecorderConfig.DEFAULT);
    }

    static public AudioRecorder build(String targetFileName, MediaRecorderConfig mediaRecorderConfig) {
        AudioRecorder recorder = new AudioRecorder(targetFileName, mediaRecorderConfig);
        recorder.mStatus = "ready";
        return recorder;
    }

    private void clearDurationTimeout() {
        if (null != mTimer) {
            mTimer.cancel();
            mTimer.purge();
        }
    }

    private AudioRecorder(String targetRecordFileName, MediaRecorderConfig mediaRecorderConfig) {
        mInstance = this;
        mTargetRecordFileName = targetRecordFileName + ".pcm";
        mMediaRecorderConfig = mediaRecorderConfig;
        mStatus = "unknown";
    }

    public static class MediaRecorderConfig {

        interface QualityLevel {
            String HIGH_QUALITY = "high";
            String MEDIUM_QUALITY = "medium";
            String LOW_QUALITY = "low";
        }

        final private int mSampleRate;

        private final int mAudioEncodingBitRate;
        private final int mAudioChannels;
        private final int mAudioSource;
        private final int mAudioEncoder;
        private final String mQuality;
        private final int mDuration;

        public MediaRecorderConfig(int audioEncodingBitRate, int audioChannels, int audioSource, int audioEncoder,
                                   int duration, String quality) {
            mAudioEncodingBitRate = audioEncodingBitRate;
            mAudioChannels = audioChannels;
            mAudioSource = audioSource;
            mAudioEncoder = audioEncoder;
            mQuality = quality;
            mDuration = duration;

            // A string switch throws NullPointerException on a null quality; any unlisted string
            // falls back to 44100 Hz.
            switch (mQuality) {
                case QualityLevel.HIGH_QUALITY:
                    mSampleRate = 44100;
                    break;
                case QualityLevel.MEDIUM_QUALITY:
                    mSampleRate = 22100;
                    break;
                case QualityLevel.LOW_QUALITY:
                    mSampleRate = 12100;
                    break;
                default:
                    mSampleRate = 44100;
            }
        }

        /**
         * Uses the high-quality rate, 44100 Hz, and a duration of -1, which leaves the timer chain
         * with no automatic stop.
         */
        public static final MediaRecorderConfig DEFAULT = new MediaRecorderConfig(
                65536, 16, MediaRecorder.AudioSource.MIC,
                AudioFormat.ENCODING_PCM_16BIT, -1, MediaRecorderConfig.QualityLevel.HIGH_QUALITY);

    }

    @SuppressLint("NewApi")
    public void start(OnProgressListener listener) {
        // A null listener keeps the one from the previous start, so resuming after pause can pass
        // null.
        if (listener != null)
            mOnProgressListener = listener;

        // Cancels any timer left from an earlier session before a new chain is scheduled.
        clearDurationTimeout();

        // A new AudioRecord is created on every start, including resume after pause, because pause
        // releases the previous one.
        mMediaRecorder = new AudioRecord(mMediaRecorderConfig.mAudioSource, mMediaRecorderConfig.mSampleRate,
                mMediaRecorderConfig.mAudioChannels, mMediaRecorderConfig.mAudioEncoder, mMediaRecorderConfig.mAudioEncodingBitRate);


        getStatus();
        // The status must be "recording" before the writer thread starts, or its loop exits at
        // once and writes nothing.
        setStatus("recording");
        mMediaRecorder.startRecording();

        mWriter = new Thread(new Runnable() {
            @Override
            public void run() {

                writeAudioDataToFile();
            }
        });
        mWriter.start();

        mOnProgressListener.onStarted();
        checkTimeoutDuration();
    }

    private void checkTimeoutDuration() {
        mTimer = new Timer();
        // The first tick runs after one second, and each tick that does not finish schedules the
        // next one on the same Timer.
        mTimer.schedule(new durationTask(mOnProgressListener), 1000);
    }

    class durationTask extends TimerTask {
        final OnProgressListener mListener;

        public durationTask(OnProgressListener listener) {
            mListener = listener;
        }

        public void run() {
            if (isRecording()) {
                // Finishes only when the next step would equal the limit exactly. With mDuration
                // 3000, the ticks see 0, 1000 and 2000, and the third tick (2000 + 1000 == 3000)
                // stops, converts and cleans up. A limit that is not a multiple of 1000 never
                // matches.
                if (mMediaRecorderConfig.mDuration > 0 && mCurrentDuration + 1000 == mMediaRecorderConfig.mDuration) {

                    // Runs on the Timer thread; releaseRecorder joins the writer so the last
                    // buffer is on disk before retrieveData merges it.
                    releaseRecorder();

                    retrieveData();

                    // Deletes the temporary and intermediate files after the WAV has been handed
                    // on, and clears the static instance and listener.
                    destroySelf();


                } else {
                    mCurrentDuration += 1000;
                    // releaseRecorder cancels mTimer; scheduling on a cancelled Timer throws
                    // IllegalStateException.
                    if (mTimer != null)
                        mTimer.schedule(new durationTask(mListener), 1000);
                }
            }
        }
    }


    private void writeAudioDataToFile() {
        short sData[] = new short[BufferElements2Rec];

        FileOutputStream os = null;
        try {
            // FileOutputStream truncates the temporary file, so every start begins a fresh chunk;
            // the earlier chunk was already appended by pause.
            os = new FileOutputStream(getTemporaryFileName());
        } catch (FileNotFoundException e) {
            if (null != mOnProgressListener) {
                mOnProgressListener.onException(e);
            }
            // If the chunk file cannot be opened, the error goes to the listener and the thread
            // ends while the status stays "recording".
            return;
        }

        while (isRecording()) {
            // reads the microphone samples into the buffer
            mMediaRecorder.read(sData, 0, BufferElements2Rec);
            try {
                // writes the buffer to file as bytes
                byte bData[] = short2byte(sData);
                // Always writes the full 2048 bytes; samples missing after a short read are zeros,
                // because short2byte clears the buffer.
                os.write(bData, 0, BufferElements2Rec * BytesPerElement);
            } catch (IOException e) {
                // A failed write is reported for each buffer, but the loop keeps recording.
                if (null != mOnProgressListener) {
                    mOnProgressListener.onException(e);
                }
            }
        }

        try {
            os.close();
        } catch (IOException e) {
            if (null != mOnProgressListener) {
                mOnProgressListener.onException(e);
            }
        }
    }

    // converts samples to little-endian bytes and clears the source buffer
    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        for (int i = 0; i < shortArrsize; i++) {
            // Low byte first: sample 0x1234 becomes bytes 0x34 then 0x12; the arithmetic shift
            // keeps the sign for negative samples.
            bytes[i * 2] = (byte) (sData[i] & 0xFF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;
    }

    @SuppressLint("NewApi")
    public void pause(OnPauseListener listener) {
        clearDurationTimeout();
        // Leaving "recording" ends the writer loop and the duration chain; join must come before
        // stop and release so the thread is not reading from a released recorder.
        setStatus("paused");
        awaitWriter();
        mMediaRecorder.stop();
        mMediaRecorder.release();
        Exception appendError = null;

        try {
            // Merges the chunk written since the last start into the accumulated .pcm file, so a
            // later start can overwrite the temporary file.
            appendToFile(mTargetRecordFileName, getTemporaryFileName());
        } catch (Exception e) {
            appendError = e;
        }

        if (null != appendError) {
            // A failed merge sets the status to "unknown" instead of "paused", so isPaused is
            // false after an error.
            setStatus("unknown");
            listener.onException(appendError);
        } else {
            listener.onPaused(mTargetRecordFileName);
        }
    }

    public void releaseRecorder() {
        if (null != mMediaRecorder) {
            // stop is called only while recording, because after pause the recorder has already
            // been stopped and released.
            if (isRecording()) {
                mMediaRecorder.stop();
            }

            clearDurationTimeout();
            mCurrentDuration = 0;
            // Changing the status ends the writer loop, and awaitWriter then waits for its final
            // write before the recorder is released.
            setStatus("unknown");
            awaitWriter();
            mMediaRecorder.release();
        }
    }

    // The writer ends its loop once the status leaves "recording"; its last buffer is on disk
    // before the chunk is merged.
    private void awaitWriter() {
        try {
            if (mWriter != null)
                mWriter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void retrieveData() {
        try {
            // Appends the last chunk first; without this the final segment since the last start
            // would be missing from the WAV.
            appendToFile(mTargetRecordFileName, getTemporaryFileName());
            File wavFile = WavConverter.convert(mMediaRecorderConfig.mSampleRate,
                    getRecordedFilePath(getRecordFileName()), getFinalWavPath());

            if (wavFile.exists()) {
                MediaPlayer mediaPlayer = new MediaPlayer();

                mediaPlayer.setDataSource(wavFile.getAbsolutePath());
                mediaPlayer.prepare();

                // MediaPlayer reports milliseconds; the JSON stores whole seconds, for example
                // 5400 ms becomes 5.
                int duration = mediaPlayer.getDuration();

                mediaPlayer.release();

                JSONObject data = new JSONObject();
                data.put("type", "wav");
                // The fileID is the target name without its ".pcm" suffix, for example "rec.pcm"
                // gives "rec".
                data.put("fileID", getRecordFileName().replace(".pcm", ""));
                data.put("filename", wavFile.getName());
                data.put("fullpath", mFolderName + File.separator + wavFile.getName());
                data.put("duration", duration / 1000);
                data.put("size", wavFile.length());

                // Runs after the JSON is built, and if it throws, the catch below reports the
                // error and onFinished is not called.
                ResourceHelper.copyAndEncrypt(new File(mFolderPath, wavFile.getName()), getFinalWavPath());

                if (null != mOnProgressListener) {
                    mOnProgressListener.onFinished(data);
                }
            }else {
                if (null != mOnProgressListener) {
                    mOnProgressListener.onException(new Exception("Error wile decoding pcm to wav"));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();

            if (null != mOnProgressListener) {
                mOnProgressListener.onException(e);
            }
        }
    }




    public void destroySelf() {
        clearFiles();
        mInstance = null;
        mOnProgressListener = null;
    }

    private void clearFiles() {
        // Removes the chunk, the intermediate WAV and the merged PCM from the temporary directory;
        // File.delete returns false when a file does not exist.
        getTemporaryFileName().delete();
        getFinalWavPath().delete();
        getRecordedFilePath(getRecordFileName()).delete();
    }

    public String getStatus() {
        return mStatus;
    }

    private void setStatus(String status) {
        this.mStatus = status;
    }

    public String getRecordFileName() {
        return mTargetRecordFileName;
    }

    public File getRecordedFilePath(String fileName) {
        return new File(FileSystemLocations.getExternalTempDataDirPath(), fileName);
    }

    public File getFinalWavPath() {
        // Replaces every "pcm" in the name, not only the suffix: "rec.pcm" becomes "rec.wav", and
        // "pcmnote.pcm" becomes "wavnote.wav".
        String fileName = getRecordFileName().replace("pcm", "wav");
        return new File(FileSystemLocations.getExternalTempDataDirPath(), fileName);
    }

    public boolean isRecording() {
        return mStatus.equals("recording");
    }

    public boolean isReady() {
        return mStatus.equals("ready");
    }

    public boolean isPaused() {
        return mStatus.equals("paused");
    }

    private File getTemporaryFileName() {
        // Every instance uses this same chunk path, so only one recording can write at a time.
        return new File(FileSystemLocations.getExternalTempDataDirPath(), "temp_rec.pcm");
    }

    private void appendToFile(String targetFileName, File chunkFile) throws Exception {

        File recordFile = getRecordedFilePath(targetFileName);
        File mergedFile = new File(FileSystemLocations.getExternalTempDataDirPath(), "final_" + targetFileName);

        // Only on the first merge, when no accumulated file exists yet, is the chunk simply
        // renamed into place.
        if (!recordFile.exists()) {
            chunkFile.renameTo(getRecordedFilePath(targetFileName));
        } else if (chunkFile.exists()) {
            InputStream recordIn = new FileInputStream(recordFile.getAbsolutePath());
            InputStream chunkIn = new FileInputStream(chunkFile.getAbsolutePath());
            // 合并

            InputStream audioin = new SequenceInputStream(recordIn, chunkIn);

            OutputStream audioout = new FileOutputStream(mergedFile.getAbsolutePath());
            byte[] buffer = new byte[1024];

            int readNum = -1;
            try {
                while ((readNum = audioin.read(buffer)) != -1) {
                    audioout.write(buffer, 0, readNum);
                }
            } finally {
                audioout.flush();
                audioout.close();
                chunkIn.close();
                audioin.close();
                recordIn.close();
            }

            recordFile.delete();
            chunkFile.delete();

            // Both sources are deleted first so the merged file can take the target name; if the
            // chunk is missing, nothing changes.
            mergedFile.renameTo(getRecordedFilePath(targetFileName));
        }
    }
}
