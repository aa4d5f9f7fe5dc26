// Stand-in for the FIPS OpenSSL JNI binding (native code, no JVM build): keeps the FIPS switch and runs its self test on the JDK/Android providers.
package gr.selvoro.citrongo.enterprise.client.basic.crypto.ssl;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class NativeCrypto {

    private static volatile boolean sFipsMode;
    private static volatile boolean sLoggerEnabled;
    private static final AtomicLong sNextBio = new AtomicLong(1);
    private static final Map<Long, OpenSSLBIOInputStream> sBios = new HashMap<Long, OpenSSLBIOInputStream>();

    private NativeCrypto() {
    }

    public static boolean enableFIPS(int mode) {
        sFipsMode = mode != 0;
        return true;
    }

    public static boolean checkFIPS() {
        return sFipsMode;
    }

    /** Known-answer test: SHA-256 of "abc" (FIPS 180-2 example). */
    public static boolean fipsSelfTest() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest("abc".getBytes("US-ASCII"));
            byte[] expected = new byte[32];
            String hex = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
            for (int i = 0; i < 32; i++) {
                expected[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return Arrays.equals(digest, expected);
        } catch (Exception e) {
            return false;
        }
    }

    /** No FIPS module is loaded: version 0. */
    public static long getFIPSModuleVersion() {
        return 0L;
    }

    public static String getFIPSModuleVersionString() {
        return "none (JDK providers)";
    }

    public static void setLoggerEnabled(boolean enabled) {
        sLoggerEnabled = enabled;
    }

    public static long create_BIO_InputStream(OpenSSLBIOInputStream stream) {
        long handle = sNextBio.getAndIncrement();
        synchronized (sBios) {
            sBios.put(handle, stream);
        }
        return handle;
    }

    public static void BIO_free_all(long handle) {
        synchronized (sBios) {
            sBios.remove(handle);
        }
    }

    public static String OBJ_txt2nid_longName(String oid) {
        return null;
    }
}
