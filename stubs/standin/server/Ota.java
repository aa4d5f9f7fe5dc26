// Stand-in server helper: the over-the-air encryption the client's HttpConnector uses when the capabilities reply asks for it (form sent as parama = device id, paramb = Base64 of AES-CBC of the form; replies Base64 of AES-CBC of the text, or of its gzip when cgo.dc=1), keyed by the capabilities token this server gave the device.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Request;

public final class Ota
{
    private Ota()
    {
    }

    /** Whether the request came encrypted (its form is parama/paramb). */
    public static boolean sealed(Request request)
    {
        return request.params.containsKey("parama") && request.params.containsKey("paramb");
    }

    /**
     * Adds the fields of an encrypted form to the request's fields; false when the form is plain or its device holds
     * no token of this server.
     */
    public static boolean open(Request request, StandInServer server) throws Exception
    {
        if (!sealed(request)) return false;
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, request.params.get("parama"), server);
        if (cipher == null) return false;
        byte[] form = cipher.doFinal(Base64.getMimeDecoder().decode(request.params.get("paramb")));
        StandInServer.decodeForm(new String(form, StandardCharsets.UTF_8), request.params);
        return true;
    }

    /** A text reply of an encrypted request as the client reads it: Base64 of AES of the body (of its gzip with cgo.dc=1). */
    public static Reply seal(Request request, Reply reply, StandInServer server) throws Exception
    {
        if (reply.status != 200 || !reply.contentType.startsWith("text/")) return reply;
        byte[] body = "1".equals(request.param("cgo.dc")) ? Base64.getMimeDecoder().decode(reply.body) : reply.body;
        Reply sealed = Reply.text(encrypt(request, server, body));
        sealed.headers.putAll(reply.headers);
        return sealed;
    }

    /** Base64 of AES of the bytes, with the key of the request's device. */
    public static String encrypt(Request request, StandInServer server, byte[] data) throws Exception
    {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, request.params.get("parama"), server).doFinal(data));
    }

    /** Key SHA-256(device id + token, then the token as salt), IV the first 16 characters of token + device id. */
    private static Cipher cipher(int mode, String device, StandInServer server) throws Exception
    {
        String token = null;
        List<Map<String, String>> devices = server.rows(StartHandlers.DEVICES);
        synchronized (devices) {
            for (Map<String, String> row : devices)
                if (device.equals(row.get("imei"))) token = row.get("token");
        }
        if (token == null) return null;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update((device + token).getBytes(StandardCharsets.US_ASCII));
        byte[] key = digest.digest(token.getBytes(StandardCharsets.US_ASCII));
        byte[] iv = (token + device).substring(0, 16).getBytes(StandardCharsets.US_ASCII);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
