package com.valrofen.tgv.lib;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * TGVExternalStorage provides methods to allow access to the devices external
 * storage.
 */
public class TGVExternalStorage {

    /***************************************************************************
     * Constants
     **************************************************************************/
    private static final String debugTag = "TGVExternalStorage";

    /***************************************************************************
     * Member Declaration
     **************************************************************************/
    /**
     * List containing any external storage drive paths
     */
    private List<String> allExternalDrives;

    /**
     * The directory to put the output files into. This should be supplied in
     * order to allow the function to work correctly.
     */
    private static String dataDirectory;

    /**
     * Reference to access the object
     */
    private static TGVExternalStorage ref;

    /***************************************************************************
     * Methods
     **************************************************************************/
    public static TGVExternalStorage getTGVExternalStorageObject() {
        // The drive list is scanned only when the instance is created, and is not refreshed until
        // resetTGVExternalStorageObject is called.
        if (ref == null) {
            ref = new TGVExternalStorage();
        }
        return ref;
    }

    /**
     * Retrieve the instance of this object.
     * 
     * @param dataDir - The data directory.
     * @return The object reference for access to the methods.
     */
    public static TGVExternalStorage getTGVExternalStorageObject(String dataDir) {
        // The static directory must be set before the first instance is created, because the
        // constructor writes the mounts copy there. Setting it later does not change an existing
        // instance's list.
        dataDirectory = dataDir;
        return getTGVExternalStorageObject();
    }

    /**
     * Ensure the stored reference to TGVExternalStorage object is cleared, and
     * the object is garbage collected
     */
    public static void resetTGVExternalStorageObject() {
        // The next getter call creates a new instance and scans the drives again.
        ref = null;
    }

    /**
     * Constructor is private. The object can only be accessed from within this
     * object.
     */
    private TGVExternalStorage() {
        allExternalDrives = getExternalDrives();
    }

    /**
     * Copies the contents of the source file (denoted by the source string) to
     * the destination file location determined by the destination string.
     * 
     * @param src - Source file.
     * @param dst - Destination File.
     */
    private static void fileCopy(String src, String dst) {
        FileInputStream in = null;
        FileOutputStream out = null;

        File srcFile = new File(src);
        File dstFile = new File(dst);

        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(dstFile);

            // Copies one byte per read; -1 marks end of stream.
            for (int c = in.read(); c != -1; c = in.read()) {
                out.write(c);
            }

        }
        catch (IOException e) {
            // Errors are only logged; callers see no failure and rely on canRead of the copy
            // afterwards.
            TGVLog.d(debugTag, "fileCopy: Error copying '" + src + "' to '"
                    + dst + "':" + e.getMessage());

        }
        finally {
            // Each stream is closed in its own try, so a failed close of one still lets the other
            // close.
            if (in != null) {
                try {
                    in.close();

                }
                catch (IOException e) {
                    TGVLog.d(debugTag,
                             "fileCopy: Error closing '" + src + "':"
                                     + e.getMessage());

                }
            }

            if (out != null) {
                try {
                    out.close();

                }
                catch (IOException e) {
                    TGVLog.d(debugTag,
                             "fileCopy: Error closing '" + dst + "':"
                                     + e.getMessage());

                }
            }

        }

        return;
    }

    /**
     * Return a list of all external storage drives: the primary external
     * storage directory if mounted, followed by any writeable vfat mount
     * points listed in /proc/mounts.
     * 
     * @return Returns a list of external storage locations.
     */

    private List<String> getExternalDrives() {
        // The primary storage path goes first, so getPrimaryExternalDrive returns it whenever it
        // is mounted.
        List<String> mMounts = new ArrayList<String>();
        File mountFile = null;

        File sdcard = null;

        // Attempt to find the application's external storage directory.

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdcard = Environment.getExternalStorageDirectory();

            mMounts.add(sdcard.getAbsolutePath());
        }

        // /proc/mounts is copied into the data directory and parsed from that copy.
        String mountDBFilePath = dataDirectory + "/" + "mounts.txt";

        fileCopy("/proc/mounts", mountDBFilePath);

        mountFile = new File(mountDBFilePath);

        // If the copy cannot be read, only the primary path, if mounted, is returned.
        if (mountFile.canRead()) {

            BufferedReader bReader = null;

            try {
                bReader = new BufferedReader(new FileReader(mountFile));
                String space = "\\s+";
                // Fields are separated by runs of whitespace. A limit of 4 keeps options and later
                // fields together in the last element, so "dev /mnt/ext vfat rw 0 0" splits into
                // "dev", "/mnt/ext", "vfat" and "rw 0 0".
                Pattern patern = Pattern.compile(space);
                String line;

                // Split each line into at most 4 fields; the third one is the
                // filesystem type

                while (null != (line = bReader.readLine())) {

                    // Creates an array of sub strings.
                    String[] splitArray = patern.split(line, 4);

                    // Lines with fewer than four fields are logged and skipped.
                    if (4 == splitArray.length) {

                        // Now see if the third entry i.e. the filesystem entry
                        // contains the string vfat

                        if (splitArray[2].contains("vfat")) {

                            // The second field is the mount point. The type test uses contains, so
                            // any type name containing vfat also matches.
                            String extDrive = splitArray[1];

                            File testDriveExist = new File(extDrive);

                            // Only mount points this process can write to are listed.
                            if (testDriveExist.canWrite()) {

                                // Only add if not the same as the
                                // sdcard installed on the system built in.

                                if (sdcard == null || !sdcard.getAbsolutePath()
                                        .equals(extDrive)) {
                                    // Only the primary path is de-duplicated; a mount point listed
                                    // on two lines is added twice.
                                    mMounts.add(extDrive);
                                }

                                // Logged as mounted even when skipped as a duplicate of the
                                // primary path.
                                TGVLog.d(debugTag, "getExternalDrives: Mounted: "
                                        + extDrive);

                            }
                            else {
                                TGVLog.d(debugTag, "getExternalDrives: Not Writeable: "
                                        + extDrive);

                            }
                        }
                        else {
                            TGVLog.d(debugTag, "getExternalDrives: Ignoring. not vfat: '"
                                    + line + "'");

                        }

                    }
                    else {
                        TGVLog.d(debugTag, "getExternalDrives: Line is incorrect format: '"
                                + line + "'");

                    }
                }

            }
            catch (IOException e) {
                TGVLog.d(debugTag, "getExternalDrives: Error reading '"
                        + "/proc/mounts" + "':" + e.getMessage());

            }
            catch (NullPointerException e) {
                TGVLog.d(debugTag, "getExternalDrives: NullPointerError");

            }
            finally {
                if (bReader != null) {
                    try {
                        bReader.close();

                    }
                    catch (IOException ioe) {
                        TGVLog.d(debugTag,
                                 "getExternalDrives: Error closing BufferedReader: +"
                                         + ioe.getMessage());
                    }

                }
            }

        }

        // Never null; empty when nothing is mounted or readable.
        return mMounts;
    }

    /**
     * Returns a list of External Drive locations (if any).
     * 
     * @return the list of drives, empty if no drives found.
     */
    public List<String> getAllExternalDrives() {
        // Returns the stored list itself, so changes made by a caller are seen by later calls.
        return allExternalDrives;
    }

    /**
     * Get the primary or first found external drive location (if any).
     * 
     * @return null if no drives found.
     */
    public String getPrimaryExternalDrive() {
        String primaryDrive = null;

        // Yields the first entry, which is the primary storage path when it was mounted at scan
        // time.
        if (null != allExternalDrives && !allExternalDrives.isEmpty()) {
            primaryDrive = allExternalDrives.get(0);
        }

        return primaryDrive;
    }
}
