package com.valrofen.tgv.lib;

/**
 * Interface that connects the files to secure storage and secure storage to files
 */
public interface TGVSecureFS {
    // File Open Mode flags
    static public final int READ_ONLY  = 0x0;
    static public final int WRITE_ONLY = 0x1;
    static public final int READ_WRITE = 0x2;
    static public final int CREAT      = 0x0040;
    static public final int TRUNC      = 0x0200;

    // file seek starting location
    static public final int SEEK_SET = 0x0;
    static public final int SEEK_CUR = 0x1;
    static public final int SEEK_END = 0x2;

    // Returns true if the path is inside the secure storage area
    boolean isSecurePath(String path);

    // Returns the Secure Path
    String getSecurePath();


    boolean fileOpen(String path, int mode);
    boolean fileClose();
    boolean fileFlush();
    int fileRead(byte[] buffer, int size);
    int fileWrite(byte[] buffer, int size);
    int fileSeek(int offset, int whence);
    int fileSize();
    boolean fileTruncate(int newsize);
    boolean fileDelete(String filepath);
    boolean fileCopy(String srcpath, String dstpath);
    boolean fileExists(String filepath);
    String[] getDirectoryListing(String dirname); // return an array of files in the directory

    // Properties of a file in the secure storage
    public static class fileProperties {
        public static final int FileAttrib_Hidden   = 0x1;
        public static final int FileAttrib_Dir      = 0x2;
        public static final int FileAttrib_ReadOnly = 0x4;
        public static final int FileAttrib_System   = 0x8;

        public long size;
        public long creationDate;
        public long modificationDate;
        public long accessDate;
        public int attrib;

    };

    public fileProperties getFileProperties(String filepath);

}
