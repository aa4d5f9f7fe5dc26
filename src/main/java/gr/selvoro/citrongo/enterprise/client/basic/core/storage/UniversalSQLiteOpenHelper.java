package gr.selvoro.citrongo.enterprise.client.basic.core.storage;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

/**
 * A helper class to manage database creation and version management.
 */
public abstract class UniversalSQLiteOpenHelper {

    private static final String TAG = UniversalSQLiteOpenHelper.class.getSimpleName();
    /**
     * Shared by every helper in the process. The first identifier resolved here feeds the key of
     * every database, so a different value later would make existing files unreadable.
     */
    private static String DEVICE_IMEI;

    private final Context mContext;
    private final String mName;
    private final SQLiteDatabase.CursorFactory mFactory;
    private final int mNewVersion;
    private UniqueDeviceIdentifier _uniqueDeviceIdentifier = new UniqueDeviceIdentifier();

    private SQLiteDatabase mDatabase = null;
    private boolean mIsInitializing = false;
    private String mPassword = null;

    /**
     * Create a helper object to create, open, and/or manage a database.
     * The database is not actually
     * created or opened until one of {@link #getWritableDatabase} or
     * {@link #getReadableDatabase} is called.
     *
     * @param context to use to open or create the database
     * @param name    of the database file, or null for an in-memory database
     * @param factory to use for creating cursor objects, or null for the default
     * @param version number of the database (starting at 1); if the database is older,
     *                {@link #onUpgrade} will be used to upgrade the database
     */
    public UniversalSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);

        mContext = context;
        mName = name;
        mFactory = factory;
        mNewVersion = version;

        // Must follow the field assignments, since generateKey reads mContext and mName. The key
        // is fixed for the lifetime of this helper.
        mPassword = generateKey();
        // The SQLCipher native libraries must be loaded before any SQLiteDatabase call.
        SQLiteDatabase.loadLibs(context);
        File databaseFile = mContext.getDatabasePath(mName);
        // Creates the parent folder so openOrCreateDatabase can create the file. The result of
        // mkdirs is ignored.
        File databaseFolder = new File(FilenameUtils.getPath(databaseFile.getPath()));
        databaseFolder.mkdirs();
    }

    private String getDeviceIMEI() {
        return getDeviceIMEI(mContext);
    }

    private String getDeviceIMEI(Context context) {
        if (DEVICE_IMEI == null) {

            if (isRunningOnEmulator()) {
                DEVICE_IMEI = uniqueEmulatorID(context);
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    DEVICE_IMEI = telephonyManager.getDeviceId();
                } catch (SecurityException e) {
                    Timber.w(e, "Could not get IMEI.");
                }
            }

            // Covers a null getDeviceId result on a real device by switching to the
            // installation-file identifier.
            if (DEVICE_IMEI == null) {
                DEVICE_IMEI = uniqueTabletId(context);
            }

        }
        return DEVICE_IMEI;
    }

    /**
     * Builds a device identifier from the telephony device id, the SIM serial number and the Android ID.
     */
    public static String getDeviceID() {
        final TelephonyManager tm = (TelephonyManager) GlobalApplicationContext.getGlobalApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(GlobalApplicationContext.getGlobalApplicationContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // Each hash is an int widened to long. Null values were already turned into the text
        // "null" by the "" + concatenation above, so a missing id still hashes to a fixed value.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        String deviceId = deviceUuid.toString();

        return deviceId;
    }

    /**
     * Checks if Application is running on an Emulator
     *
     * @return <b>true</b> if Android Application is running on an emulator or false otherwise.
     */
    private boolean isRunningOnEmulator() {
        // Both underscores are optional, so any PRODUCT containing "sdk" counts as an emulator.
        return Build.PRODUCT.matches(".*_?sdk_?.*");
    }

    /**
     * Generates an unique device serial identifier to be used in case we are using an emulator.
     *
     * @param context Application context to be used to write and load unique identifier.
     * @return device serial number to any value that identifies emulator as unique as possible.
     */
    private String uniqueEmulatorID(Context context) {
        // installation.uuid is written and read under one process-wide lock, so no thread reads
        // it while another one truncates it to write.
        return gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.UniqueDeviceIdentifier.getId(context, false);
    }

    /**
     * Generates an unique device serial identifier to be used in case no device IMEI is available.
     *
     * @param context Application context to be used to write and load unique identifier.
     * @return any value that identifies the device as unique as possible.
     */
    private String uniqueTabletId(Context context) {
        return gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.UniqueDeviceIdentifier.getId(context, true);
    }

    /**
     * Derives the database password as a hex encoded 192 bit key from the device IMEI and the database path.
     * In case no IMEI is found for the device a unique sid will be used instead.
     * If key derivation fails, an IllegalStateException is thrown.
     *
     * @return the database password.
     */
    public String generateKey() {
        // The full database path is part of the password. Each database name gets its own key, and
        // the same file under a different path gets a different key.
        String password = String.format("%s:%s", getDeviceIMEI(), mContext.getDatabasePath(mName));
        final String PBE_ALGORITHM = "PBEWithSHA256And256BitAES-CBC-BC";
        final int NUM_OF_ITERATIONS = 300;
        // 192 bits is 24 bytes, which encodeHex turns into a 48-character lowercase hex string.
        final int KEY_SIZE = 192;
        // The salt is the identifier's bytes in the platform default charset. It is the same for
        // every database on the device; only the password part varies by path.
        byte[] salt = getDeviceIMEI().getBytes();

        String key = "PBEWithSHA256And256BitAES-CBC-BC";
        try {
            PBEKeySpec pbeKeySpecification = new PBEKeySpec(password.toCharArray(), salt, NUM_OF_ITERATIONS, KEY_SIZE);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBE_ALGORITHM);
            SecretKey temporaryKey = keyFactory.generateSecret(pbeKeySpecification);
            SecretKey secretKey = new SecretKeySpec(temporaryKey.getEncoded(), "AES");

            key = new String(encodeHex(secretKey.getEncoded()));
        } catch (Exception e) {
            throw new IllegalStateException("Database key derivation failed", e);
        }
        return key;
    }

    /**
     * Create and/or open a database that will be used for reading and writing.
     * The first time this is called, the database will be opened and
     * {@link #onCreate}, {@link #onUpgrade} and/or {@link #onOpen} will be called.
     * <p/>
     * <p>Once opened successfully, the database is cached, so you can
     * call this method every time you need to write to the database.
     * (Make sure to call {@link #close} when you no longer need the database.)
     * Errors such as bad permissions or a full disk may cause this method
     * to fail, but future attempts may succeed if the problem is fixed.</p>
     * <p/>
     * <p class="caution">Database upgrade may take a long time, you
     * should not call this method from the application main thread, including
     * from {@link android.content.ContentProvider#onCreate ContentProvider.onCreate()}.
     *
     * @return a read/write database object valid until {@link #close} is called
     * @throws net.sqlcipher.database.SQLiteException if the database cannot be opened for writing
     */
    public synchronized UniversalSQLiteDBContainer getWritableDatabase() {
        UniversalSQLiteDBContainer dbContainer;
        // A cached read-only database is not returned here, so a later call can replace it with a
        // writable one.
        if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
            dbContainer = new UniversalSQLiteDBContainer();
            dbContainer._db = mDatabase;
            return dbContainer; // The database is already open for business
        }

        if (mIsInitializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        // Hold a reference to a previously opened database while the database is reopened.

        boolean success = false;
        SQLiteDatabase db = null;
        // Keeps a previously cached, read-only database alive while the writable one is opened.
        // The finally block releases it on both the success and failure paths.
        if (mDatabase != null) mDatabase.acquireReference();
        try {
            mIsInitializing = true;

           
            if (mName == null) {
                db = SQLiteDatabase.create(null, mPassword);
            } else {
                String path = mContext.getDatabasePath(mName).getPath();
                try {
                    db = SQLiteDatabase.openOrCreateDatabase(path, mPassword, mFactory);
                } catch (Exception e) {

                    // Init old DB with the migration hook
                    Timber.w(e, "Could not open db.");
                    // Fallback path. The version is read through a handle opened with the
                    // migration hook, then carried over to a handle opened without it. If either
                    // open throws, the exception leaves this method and the finally block closes
                    // nothing new.
                    SQLiteDatabaseHook hook = new SQLCipherV2toV3MigrationHelper(mContext);

                    SQLiteDatabase old_db = SQLiteDatabase.openOrCreateDatabase(path, mPassword, mFactory, hook);

                    // Read old version
                    int version = old_db.getVersion();

                    // Close old database
                    old_db.close();

                    // Open old database in DB3 way
                    db = SQLiteDatabase.openOrCreateDatabase(path, mPassword, mFactory);

                    // Set this version
                    db.setVersion(version);

                }
            }
            
            int version = db.getVersion();
            if (version != mNewVersion) {
                db.beginTransaction();
                try {
                    dbContainer = new UniversalSQLiteDBContainer();
                    dbContainer._db = db;
                    // Version 0 means the file has just been created. Any other mismatch goes to
                    // onUpgrade, including a stored version higher than mNewVersion, because only
                    // inequality is checked.
                    if (version == 0) {
                        onCreate(dbContainer);
                    } else {
                        onUpgrade(dbContainer, version, mNewVersion);
                    }
                    db.setVersion(mNewVersion);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Timber.w(e, "Could not perform db transaction.");
                    throw e;
                } finally {
                    db.endTransaction();
                }
            }

            onOpen(db);
            success = true;
            dbContainer = new UniversalSQLiteDBContainer();
            dbContainer._db = db;
            return dbContainer;
        } finally {
            mIsInitializing = false;
            // The new database replaces the cached one only after onOpen succeeds. The old handle
            // is closed and its extra reference released before the swap.
            if (success) {
                if (mDatabase != null) {
                    try {
                        mDatabase.close();
                    } catch (Exception e) {
                    }
                    mDatabase.releaseReference();
                }
                mDatabase = db;
            } else {
                if (mDatabase != null) mDatabase.releaseReference();
                if (db != null) db.close();
            }
        }
    }

    /**
     * Create and/or open a database.  This will be the same object returned by
     * {@link #getWritableDatabase} unless some problem, such as a full disk,
     * requires the database to be opened read-only.  In that case, a read-only
     * database object will be returned.  If the problem is fixed, a future call
     * to {@link #getWritableDatabase} may succeed, in which case the read-only
     * database object will be closed and the read/write object will be returned
     * in the future.
     * <p/>
     * <p class="caution">Like {@link #getWritableDatabase}, this method may
     * take a long time to return, so you should not call it from the
     * application main thread, including from
     * {@link android.content.ContentProvider#onCreate ContentProvider.onCreate()}.
     *
     * @return a database object valid until {@link #getWritableDatabase}
     * or {@link #close} is called.
     * @throws net.sqlcipher.database.SQLiteException if the database cannot be opened
     */
    public synchronized UniversalSQLiteDBContainer getReadableDatabase() {
        UniversalSQLiteDBContainer dbContainer;
        if (mDatabase != null && mDatabase.isOpen()) {
            dbContainer = new UniversalSQLiteDBContainer();
            dbContainer._db = mDatabase;
            return dbContainer; // The database is already open for business
        }

        if (mIsInitializing) {
            throw new IllegalStateException("getReadableDatabase called recursively");
        }

        try {
            // Only SQLiteException falls back to a read-only open. Any other exception propagates.
            dbContainer = getWritableDatabase();
        } catch (SQLiteException e) {
            Timber.e(e, "Couldn't open %s for writing (will try read-only)", mName);
            if (mName == null) throw e; // Can't open a temp database read-only!
            SQLiteDatabase db = null;
            try {
                mIsInitializing = true;
                String path = mContext.getDatabasePath(mName).getPath();
                db = SQLiteDatabase.openDatabase(path, mPassword, mFactory, SQLiteDatabase.OPEN_READONLY);
                // A read-only handle cannot run onCreate or onUpgrade, so any version mismatch is
                // fatal here.
                if (db.getVersion() != mNewVersion) {
                    throw new SQLiteException("Can't upgrade read-only database from version " +
                            db.getVersion() + " to " + mNewVersion + ": " + path);
                }

                onOpen(db);
                mDatabase = db;
                dbContainer = new UniversalSQLiteDBContainer();
                dbContainer._db = mDatabase;
                return dbContainer;
            } finally {
                mIsInitializing = false;
                // Closes the handle only when it was not adopted as mDatabase, meaning an
                // exception occurred before the assignment.
                if (db != null && db != mDatabase) db.close();
            }
        }
        return dbContainer;
    }

    /**
     * Close any open database object.
     */
    public synchronized void close() {
        // Also rejects calls made from onCreate, onUpgrade or onOpen while an open is in progress.
        if (mIsInitializing) throw new IllegalStateException("Closed during initialization");

        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    /**
     * Called when the database is created for the first time. This is where the
     * creation of tables and the initial population of the tables should happen.
     *
     * @param db The database.
     */
    public abstract void onCreate(UniversalSQLiteDBContainer db);

    /**
     * Called when the database needs to be upgraded. The implementation
     * should use this method to drop tables, add tables, or do anything else it
     * needs to upgrade to the new schema version.
     * <p/>
     * <p>
     * If you add new columns
     * you can use ALTER TABLE to insert them into a live table. If you rename or
     * remove columns you can use ALTER TABLE to rename the old table, then
     * create the new table and then populate the new table with the contents of
     * the old table.
     * </p><p>
     * This method executes within a transaction.  If an exception is thrown, it is logged,
     * the transaction is not committed and the exception is rethrown.
     * </p>
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */

    public abstract void onUpgrade(UniversalSQLiteDBContainer db, int oldVersion, int newVersion);

    /**
     * Called when the database has been opened.  The implementation
     * should check {@link net.sqlcipher.database.SQLiteDatabase#isReadOnly} before updating the
     * database.
     * <p/>
     * This method is called after the database schema has been created or upgraded as necessary.
     *
     * @param db The database.
     */
    public void onOpen(SQLiteDatabase db) {
    }

    private static char[] encodeHex(byte[] data) {
        char[] DIGITS_LOWER =
                {
                        '0', '1', '2', '3', '4', '5', '6', '7',
                        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
                };
        return encodeHex(data, DIGITS_LOWER);
    }

    private static char[] encodeHex(byte[] data, char[] toDigits) {
        int l = data.length;
        // Two output characters per input byte.
        char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // The mask drops sign extension from negative bytes. For example, byte 0xA7 (-89)
            // gives 'a' then '7'.
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }


    /**
     * The identifier is cached per helper instance, but the file is shared by all of them.
     * Whichever prefix was written first is returned for both the emulator and the tablet case.
     */
    private class UniqueDeviceIdentifier {
        private String _sid = null;
        private final String INSTALLATION_UUID_FILE = "installation.uuid";

        private UniqueDeviceIdentifier() {
        }

        public synchronized String getId(Context context, boolean tablet) {
            if (_sid == null) {
                File installation = new File(context.getFilesDir(), INSTALLATION_UUID_FILE);
                try {
                    // The tablet flag only matters when the file is first created or when reading
                    // fails.
                    if (!installation.exists() || installation.length() == 0)
                        writeInstallationFile(installation, tablet);
                    _sid = readInstallationFile(installation);
                } catch (Exception e) {
                    // On I/O failure a fixed string is cached in memory and not written to the
                    // file. A later process may therefore still create the file and get a
                    // different identifier.
                    _sid = tablet ? "Tablet" : "ANEmulator";
                }
            }
            return _sid;
        }

        private String readInstallationFile(File installation) throws IOException {
            RandomAccessFile reader = new RandomAccessFile(installation, "r");
            try {
                // Reads the whole file, whose length is cast to int, and decodes it with the platform
                // default charset.
                byte[] bytes = new byte[(int) reader.length()];
                reader.readFully(bytes);
                return new String(bytes);
            } finally {
                reader.close();
            }
        }

        private void writeInstallationFile(File installation, boolean tablet) throws IOException {
            String id = getUniqueId(tablet);
            FileOutputStream out = new FileOutputStream(installation);
            try {
                out.write(id.getBytes());
            } finally {
                out.close();
            }
        }

        private String getUniqueId(boolean tablet) {
            String androidId = android.provider.Settings.Secure.getString(GlobalApplicationContext.getGlobalApplicationContext().getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            // A null ANDROID_ID becomes the literal text "null" after the prefix.
            String id = (tablet ? "Tablet" : "ANEmulator") + androidId;
            return id;
        }
    }
}
