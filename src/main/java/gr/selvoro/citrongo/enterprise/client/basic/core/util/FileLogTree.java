package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;

import timber.log.Timber;

/**
 * This class writes the logs to a text file.
 */

public class FileLogTree extends Timber.HollowTree {

    private static final String TAG = "FileLogTree";

    private File file;

    /**
     * Creates an instance of the FileLogTree.
     * @param path The full path to the file.
     */
    public FileLogTree(String path) {
        this(new File(path));
    }

    /**
     * Creates an instance of the FileLogTree.
     * @param file The object representing the file.
     */
    public FileLogTree(File file) {
        this.file = file;
        prepareFile(file);
    }

    /**
     * Only error and warning levels are written to the file; other levels are left to HollowTree.
     */
    @Override
    public void e(String message, Object... args) {
        this.writeToFile(formatString(message, args));
    }

    @Override
    public void e(Throwable t, String message, Object... args) {
        // The message and the stack trace are written as two separate appends, each ending its own
        // line.
        this.writeToFile(formatString(message, args));
        if(t != null) { this.writeToFile(Log.getStackTraceString(t)); }
    }

    @Override
    public void w(String message, Object... args) {
        this.writeToFile(formatString(message, args));
    }

    @Override
    public void w(Throwable t, String message, Object... args) {
        this.writeToFile(formatString(message, args));
        if(t != null) { this.writeToFile(Log.getStackTraceString(t)); }
    }

    /**
     * Prepares the file for writting.
     * @param file The file that needs to be prepared.
     */
    private void prepareFile(File file) {
        if(file == null) { throw new IllegalArgumentException("Log file cannot be null."); }

        if(!file.exists()) {
            // Missing parent directories are created before the file itself.
            file.getParentFile().mkdirs();

            try {
                file.createNewFile();
            } catch (IOException e) {
                // A creation failure becomes unchecked, so the constructor throws rather than
                // returning an unusable tree.
                throw new RuntimeException("Could not initialize log file.");
            }
        }
    }

    /**
     * Formats the given message with the arguments.
     * @param message String to be formated.
     * @param args Arguments for the formating.
     * @return The formated string.
     */
    private String formatString(String message, Object... args) {
        // Without arguments the message is used as is, so a literal '%' in it is not read as a
        // format specifier.
        if(args == null || args.length == 0) { return message; }
        return String.format(message, args);
    }

    /**
     * Writes the given message to file.
     * @param message String that if logged/written to file.
     */
    private synchronized void writeToFile(String message) {
        // Null or empty messages are dropped, so no blank lines are written.
        if(message == null || message.length() == 0) { return; }

        // Preparation is retried once in case the file was removed after construction; if it is
        // still unwritable, the entry is skipped with a warning.
        if(!file.canWrite()) { prepareFile(file); }
        if(!file.canWrite()) {
            Log.w(TAG, "Cannot write to file. File is not writeable.");
            return;
        }

        try {
            // A sink is opened in append mode for each entry and closed right after. Together with
            // synchronized, this keeps entries from different threads from interleaving.
            BufferedSink log = Okio.buffer(Okio.appendingSink(this.file));
            try {
                log.writeUtf8(message + "\r\n");
            } finally {
                log.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not write to log file.", e);
        }
    }
}
