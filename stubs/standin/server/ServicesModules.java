// Stand-in server handlers for the services part: the install-referrer host (/LeadBolt/LeadBolt.aspx, reached through the setting referrer.server), which keeps each referral it is sent (rows "referrals") and answers 200; the rating host (/start/getRatings.aspx, reached through the setting rating.server), which keeps each rating it is sent (rows "ratings") and answers 200; page images (/images/NAME, a small PNG drawn for the name), each request kept (rows "images").
package standin.server;

import java.util.LinkedHashMap;

public final class ServicesModules
{
    /** Every referral's query (referrer, dev_id, dev_ip). */
    public static final String REFERRALS = "referrals";
    /** Every rating's form (rating, comment, username, type, companyDomain, userAgent, deviceId). */
    public static final String RATINGS = "ratings";
    /** Every image request's path. */
    public static final String IMAGES = "images";

    private ServicesModules()
    {
    }

    public static void install(StandInServer server)
    {
        server.route("/LeadBolt/LeadBolt.aspx", (request, s) -> {
            s.rows(REFERRALS).add(new LinkedHashMap<String, String>(request.params));
            return StandInServer.Reply.text("OK");
        });
        server.route("/start/getRatings.aspx", (request, s) -> {
            s.rows(RATINGS).add(new LinkedHashMap<String, String>(request.params));
            return StandInServer.Reply.text("OK");
        });
        server.route("/images/", (request, s) -> {
            java.util.Map<String, String> row = new LinkedHashMap<String, String>();
            row.put("path", request.path);
            s.rows(IMAGES).add(row);
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new java.awt.Color(request.path.hashCode() & 0xffffff));
            g.fillRect(0, 0, 4, 4);
            g.dispose();
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            return StandInServer.Reply.bytes(png.toByteArray(), "image/png");
        });
    }
}
