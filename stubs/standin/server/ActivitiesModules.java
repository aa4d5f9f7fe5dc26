// Stand-in for the account and settings requests of the client's dialogs and settings screens: password change at account confirmation, the client certificate (rc.aspx) and the GO!Mail&PIM / GO!Messaging / GO!Files settings posts.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Request;

/**
 * What it keeps: rows "settings.posts" (the form of each settings post), "certificates" (user, pin) for each client
 * certificate handed out. Settings it reads: certificate.pin.NAME (the PIN that user's client certificate is handed out for). A confirmation
 * with a new password (cgo.cpwd) and the right old one makes the new one that user's password.
 */
public final class ActivitiesModules
{
    public static final String SETTINGS_POSTS = "settings.posts";
    public static final String CERTIFICATES = "certificates";

    private ActivitiesModules()
    {
    }

    public static void install(StandInServer server)
    {
        for (String folder : new String[] {"", "/nr"}) {
            server.route(folder + "/ac.aspx", ActivitiesModules::confirmAccount);
            server.route(folder + "/ag.aspx", ActivitiesModules::confirmAccount);
            server.route(folder + "/rc.aspx", ActivitiesModules::clientCertificate);
        }
        StandInServer.Handler keep = (request, s) -> {
            s.rows(SETTINGS_POSTS).add(new LinkedHashMap<>(request.params));
            return Envelope.data(request, new JSONObject());
        };
        server.module("D0_11499_DB147_103", keep);
        server.module("D0_4545_DB40_38", keep);
        server.module("D0_2547_DB21_75", keep);
    }

    /** The registration server's confirmation (with the token it asks for, see StartHandlers), plus the password change it makes. */
    static Reply confirmAccount(Request request, StandInServer server) throws Exception
    {
        String user = request.param("cgo.u");
        String expected = server.passwordOf(user);
        boolean accepted = expected != null && expected.equals(request.param("cgo.p"));
        Reply reply = StartHandlers.confirmAccount(request, server);
        String newPassword = request.param("cgo.cpwd");
        if (accepted && newPassword != null && !newPassword.isEmpty()) {
            server.settings.setProperty("user." + user, newPassword);
        }
        return reply;
    }

    /** A PKCS#12 client certificate (and its password) for a signed-in user who sends his PIN. */
    static Reply clientCertificate(Request request, StandInServer server) throws Exception
    {
        String user = request.param("cgo.u");
        String expected = server.passwordOf(user);
        String pin = user == null ? null : server.settings.getProperty("certificate.pin." + user);
        if (expected == null || !expected.equals(request.param("cgo.p")) || pin == null || !pin.equals(request.param("cgo.pin")))
            return Reply.status(403, "wrong PIN");
        String password = Long.toHexString(Double.doubleToLongBits(Math.random()));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + user);
        Date now = new Date();
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("client", keys.getPrivate(), password.toCharArray(), new Certificate[] {certificate});
        ByteArrayOutputStream pfx = new ByteArrayOutputStream();
        store.store(pfx, password.toCharArray());
        Map<String, String> row = new LinkedHashMap<>();
        row.put("user", user);
        row.put("pin", pin);
        server.rows(CERTIFICATES).add(row);
        JSONObject cert = new JSONObject().put("pwd", password).put("pfx", Base64.getEncoder().encodeToString(pfx.toByteArray()));
        return Envelope.encode(request, new JSONObject().put("root", new JSONObject().put("hdrs", new JSONObject())
                .put("cert", cert)).toString());
    }
}
