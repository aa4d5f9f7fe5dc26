/*
 * Extracts a zip archive into a folder, writing each file entry through FileSystemOperations and
 * rejecting entries whose canonical path falls outside the destination. When the progress bar
 * configuration is not NONE and downloadzip is set, it broadcasts start, progress and finished
 * intents that carry the archive size and a running compressed byte count. The archive length is
 * kept in a static field that extractArchive sets and unzipFile reads. If unzipFile is called
 * directly, it reports the size stored by the last extractArchive, and concurrent calls share that
 * field.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities;

import android.content.Intent;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.ui.utils.ProgressBarView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

public class Unzipper {

    /**
     * Buffer size for both the BufferedInputStream and each entry's copy loop and output stream.
     */
    private final static int EXTRACT_CHUNK_SIZE = 8192;

    /**
     * Set by extractArchive before unzipFile runs, and sent as the total in the start event.
     */
    private static long fileSize = 0;

    public static void extractArchive(File sourceFile, File destinationFolder, boolean downloadzip) throws IOException {
        // The on-disk length is recorded before extraction starts so the start event can report
        // it.
        fileSize = sourceFile.length();
        FileInputStream fis = new FileInputStream(sourceFile);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis, EXTRACT_CHUNK_SIZE));
        unzipFile(zis, destinationFolder, downloadzip);
        zis.close();
        fis.close();
    }

    public static void unzipFile(ZipInputStream zis,
            File destinationFolder, boolean downloadzip)
            throws FileNotFoundException, IOException {
        ZipEntry zipEntry = null;
        // Running sum of the compressed sizes of the file entries reached so far, reported as the
        // progress value.
        int totalCompressedBytes = 0;

        if (CompilationConfiguration.getInstance()
                .useCirculoProgressOnconfiguration() != ProgressBarView.NONE) {
            if (downloadzip) {
                sendResourcesProcessStartEvent(fileSize);
            }
        }

        if (!destinationFolder.exists()) {
            // mkdir creates a single level, so the parent of destinationFolder must already exist.
            // Its return value is not checked.
            destinationFolder.mkdir();
        }

        // Any exception, including a rejected entry, stops extraction and reaches the caller as an
        // IOException. Files already written stay, and the finished event is not sent.
        try {

            while (true) {

                // getNextEntry positions the stream at the start of the next entry's data and
                // returns null at the end of the archive.
                zipEntry = zis.getNextEntry();

                if (zipEntry == null) {
                    break;
                }

                if (zipEntry.isDirectory()) {
                    // directories are created on demand for the file entries they contain
                } else {
                    // Example: an entry named "../x.txt" resolves canonically to a sibling of the
                    // destination, fails the check and aborts the whole extraction.
                    if (!isInsideFolder(destinationFolder, new File(destinationFolder, zipEntry.getName()))) {
                        throw new IOException("Entry is outside of the target folder: " + zipEntry.getName());
                    }
                    // Parent directories are derived from the entry's path, so nested files
                    // extract even when the archive has no explicit directory entries.
                    createDirIfNeeded(destinationFolder, zipEntry);
                    Timber.d(destinationFolder.getAbsolutePath() + "/" + zipEntry.getName() + "(compressed size " + zipEntry.getCompressedSize() + " bytes, uncompressed size " + zipEntry.getSize() + " bytes)");
                    if (CompilationConfiguration.getInstance()
                            .useCirculoProgressOnconfiguration() != ProgressBarView.NONE) {
                        if (downloadzip) {
                            // The total changes only here, so the event sent after the entry is
                            // written carries the same value as this one.
                            totalCompressedBytes += zipEntry.getCompressedSize();
                            sendResourcesProcessProgressEvent(totalCompressedBytes);
                        }
                    }

                    byte[] buffer = new byte[EXTRACT_CHUNK_SIZE];
                    File file = new File(destinationFolder, zipEntry.getName());
                    // The output stream is opened with the chunk size as its buffer size.
                    OutputStream bos = FileSystemOperations.getOutputStream(file, buffer.length, FileSystemOperations.MODE_AS_IS);
                    int size;

                    try {
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive.
                        while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                            bos.write(buffer, 0, size);
                        }

                        zis.closeEntry();
                        bos.flush();
                    } finally {
                        // Closing in finally releases the file even when a read or write fails
                        // partway; the exception then reaches the outer catch.
                        bos.close();
                    }
                    if (CompilationConfiguration.getInstance()
                            .useCirculoProgressOnconfiguration() != ProgressBarView.NONE) {
                        if (downloadzip) {
                            sendResourcesProcessProgressEvent(totalCompressedBytes);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If getNextEntry itself fails, zipEntry still holds the previous entry, so the logged
            // name can belong to the last entry opened successfully.
            Timber.w("--unzip file failed:" +
                    String.format("exception [%s] entry: name[%s] size[%s]",
                            e.getMessage(),
                            zipEntry != null ? zipEntry.getName() : null,
                            zipEntry != null ? zipEntry.getSize() : null));
            // Wrapping every exception, including an IOException, keeps the original as the cause.
            throw new IOException(e);
        }

        if (CompilationConfiguration.getInstance()
                .useCirculoProgressOnconfiguration() != ProgressBarView.NONE) {
            if (downloadzip) {
                sendResourcesProcessFinishedEvent();
            }
        }
    }

    /**
     * Creates the directory part of an entry name up to the last "/", so "img/icons/a.png" makes
     * destinationFolder/img/icons, and a name without "/" needs nothing. A path that escapes the
     * destination is skipped silently, and a failed mkdirs is ignored.
     */
    public static void createDirIfNeeded(File destinationFolder, ZipEntry zipEntry) {
        String name = zipEntry.getName();
        if (name.contains("/")) {
            int index = name.lastIndexOf("/");
            name = name.substring(0, index);
            // The leading separator still resolves under destinationFolder, because File(parent,
            // child) joins the two.
            File makeDir = new File(destinationFolder, File.separator + name);
            if (!isInsideFolder(destinationFolder, makeDir)) {
                return;
            }
            if (!makeDir.exists()) {
                if (makeDir.mkdirs()) {
                    //Created the directory
                } else {
                    // Can't create the directory.
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
     * Appending the separator stops "/data/out2" from matching the base "/data/out", and the
     * folder itself counts as inside. An I/O error while resolving counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private static void sendResourcesProcessStartEvent(long totalBytes) {
        sendConfigurationProcessEvent(
                "gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.start",
                "gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.start.size",
                totalBytes);
    }

    private static void sendResourcesProcessFinishedEvent() {
        sendConfigurationProcessEvent(
                "gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.finished", null, 0);
    }

    private static void sendResourcesProcessProgressEvent(long bytesDownloaded) {
        sendConfigurationProcessEvent(
                "gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.progress",
                "gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.progress.totalbytes",
                bytesDownloaded);
    }

    /**
     * The progress configuration is checked again here, so the three wrappers do nothing when it
     * is NONE. The value is attached as a long extra only when an extra key is given, and the
     * finished event has none.
     */
    private static void sendConfigurationProcessEvent(String action, String extra, long value) {

        if (CompilationConfiguration.getInstance().useCirculoProgressOnconfiguration() != ProgressBarView.NONE) {
            Intent intent = new Intent();
            intent.setAction(action);
            if (extra != null)
                intent.putExtra(extra, value);
            // The broadcast goes through the global application context, so it does not depend on
            // any activity being present.
            GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(intent);
        }
    }

}
