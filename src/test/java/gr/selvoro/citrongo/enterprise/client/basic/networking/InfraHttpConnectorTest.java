package gr.selvoro.citrongo.enterprise.client.basic.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.OTADataProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import standin.server.StandInServer;

/** The web-service client: form posts, over-the-air encryption both ways, the capabilities token. */
@RunWith(RobolectricTestRunner.class)
public class InfraHttpConnectorTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        RuntimeVirtualMachineTest.setUpDevice();
        server = StandInServer.start();
        // This device identifier is what the form test later expects to arrive in clear as parama.
        SessionData.getInstance().setDeviceUniqueIdentifier("ANEmulator356938035643809");
        SessionData.getInstance().setServerToken("a1b2c3d4e5f6g7h8");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What the server does with an OTA reply: gzip, then AES with the session's key, then Base64. */
    private static byte[] otaEncode(String json) throws Exception {
        // Closing the gzip stream before reading the buffer writes the gzip trailer; without it
        // the client's decompression would hit a truncated stream.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(zipped);
        gz.write(json.getBytes("UTF-8"));
        gz.close();
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        CipherOutputStream cos = new CipherOutputStream(encrypted, OTADataProtector.getOTAEncryptor());
        cos.write(zipped.toByteArray());
        // Closing the cipher stream runs the cipher's final step, which writes the last padded
        // block.
        cos.close();
        // Base64.DEFAULT breaks the output into lines, so the client must accept line breaks
        // inside the encoded body.
        return Base64.encode(encrypted.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Undoes only the Base64 and cipher layers of the form parameter, with no gunzip step, and
     * returns UTF-8 text for decodeForm to split into fields.
     */
    private static String otaDecodeForm(String paramb) throws Exception {
        InputStream in = new CipherInputStream(new ByteArrayInputStream(Base64.decode(paramb, Base64.DEFAULT)),
                OTADataProtector.getOTADecryptor());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        return out.toString("UTF-8");
    }

    @Test
    public void encryptedFormPostAndEncryptedReplyRoundTrip() throws Exception {
        final Map<String, String> seen = new HashMap<String, String>();
        // The handler records parama as it arrives plus every field of the decrypted paramb;
        // cgo.m, sent in the URL's query, is expected to be among the decrypted fields.
        server.route("/ws/", (request, s) -> {
            seen.put("parama", request.param("parama"));
            Map<String, String> form = new HashMap<String, String>();
            StandInServer.decodeForm(otaDecodeForm(request.param("paramb")), form);
            seen.putAll(form);
            // The reply greets the decoded cgo.u, so the value sent in the form comes back after
            // "hello" only if the request was decrypted and the reply decoded.
            return StandInServer.Reply.bytes(otaEncode("{\"root\":{\"data\":\"hello " + form.get("cgo.u") + "\"}}"), "text/plain");
        });

        HttpConnector connector = new HttpConnector();
        connector.useDataEncryption(true);
        connector.useCompression(true);
        HashMap<String, String> form = new HashMap<String, String>();
        form.put("cgo.u", "maria");
        String reply = connector.executePostRequest(server.baseUrl() + "/ws/?cgo.m=D0_TEST_1", form);

        assertEquals("ANEmulator356938035643809", seen.get("parama"));
        assertEquals("maria", seen.get("cgo.u"));
        assertEquals("D0_TEST_1", seen.get("cgo.m"));
        assertEquals("{\"root\":{\"data\":\"hello maria\"}}", reply);
    }

    @Test
    public void pushLinesUnwrapBase64ThenCipherThenGzip() throws Exception {
        byte[] line = otaEncode("{\"root\":{}}");
        // With all three flags set, the stream is expected to undo the three layers otaEncode
        // applied and yield the original JSON.
        InputStream in = FileSystemOperations.prepareInputStream(new ByteArrayInputStream(line), true, true, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) out.write(b);
        assertEquals("{\"root\":{}}", out.toString("UTF-8"));
    }

    @Test
    public void capabilitiesIndicatorSelectsSchemeAndOta() {
        // "tok0\n" gives token "tok", HTTPS on and OTA off, because the digit before the optional
        // newline selects the mode and is cut off with it; 1 gives plain http with OTA, and 2
        // gives both.
        ServerCapabilities https = ServerCapabilities.parse("tok0\n");
        assertTrue(SessionData.getInstance().getUseHTTPSEncryption());
        assertFalse(SessionData.getInstance().getUseOTAEncryption());
        assertEquals("https", SessionData.getInstance().getURLScheme());
        assertEquals("tok", SessionData.getInstance().getServerToken());

        ServerCapabilities.parse("tok1\n");
        assertFalse(SessionData.getInstance().getUseHTTPSEncryption());
        assertTrue(SessionData.getInstance().getUseOTAEncryption());
        assertEquals("http", SessionData.getInstance().getURLScheme());

        // Without a trailing newline the last character still selects the mode.
        ServerCapabilities.parse("tok2");
        assertTrue(SessionData.getInstance().getUseHTTPSEncryption());
        assertTrue(SessionData.getInstance().getUseOTAEncryption());
    }
}
