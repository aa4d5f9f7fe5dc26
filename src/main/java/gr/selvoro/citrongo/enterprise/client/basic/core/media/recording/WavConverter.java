/*
 * Writes a 44-byte header sized from the PCM file's length, then copies the PCM bytes after it in
 * 8 KB chunks; putInt and putShort store fields little-endian.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.media.recording;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the raw recording of AudioRecorder (16-bit PCM, mono) into a WAV file: a 44-byte RIFF
 * header followed by the samples.
 */
public class WavConverter {

    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;

    public static File convert(int sampleRate, File pcmFile, File wavFile) throws IOException {
        // Read once before copying and used for both size fields; bytes appended to the file
        // during the copy are written but not counted.
        long dataLength = pcmFile.length();
        InputStream in = new BufferedInputStream(new FileInputStream(pcmFile));
        OutputStream out;
        try {
            out = new BufferedOutputStream(new FileOutputStream(wavFile));
        } catch (IOException e) {
            // If the output cannot be opened, the input already opened is closed before the error
            // propagates.
            in.close();
            throw e;
        }
        try {
            out.write(header(sampleRate, dataLength));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return wavFile;
    }

    private static byte[] header(int sampleRate, long dataLength) {
        // E.g. at 44100 Hz: 44100 × 1 × 16 / 8 = 88200 bytes per second; the block align at offset
        // 32 is 1 × 16 / 8 = 2.
        int byteRate = sampleRate * CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        // The RIFF size counts everything after its first 8 bytes: the remaining 36 header bytes
        // plus the data.
        putInt(h, 4, (int) (dataLength + 36));
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        putInt(h, 16, 16);
        // 16 is the length of this fmt chunk; format 1 is uncompressed PCM in the WAV format.
        putShort(h, 20, 1);
        putShort(h, 22, CHANNELS);
        putInt(h, 24, sampleRate);
        putInt(h, 28, byteRate);
        putShort(h, 32, CHANNELS * BITS_PER_SAMPLE / 8);
        putShort(h, 34, BITS_PER_SAMPLE);
        put(h, 36, "data");
        putInt(h, 40, (int) dataLength);
        return h;
    }

    private static void put(byte[] h, int at, String s) {
        for (int i = 0; i < 4; i++) h[at + i] = (byte) s.charAt(i);
    }

    private static void putInt(byte[] h, int at, int v) {
        // Lowest byte first, e.g. 88200 (0x15888) becomes 0x88, 0x58, 0x01, 0x00.
        for (int i = 0; i < 4; i++) h[at + i] = (byte) (v >> (8 * i));
    }

    private static void putShort(byte[] h, int at, int v) {
        h[at] = (byte) v;
        h[at + 1] = (byte) (v >> 8);
    }
}
