/*
 * Rewrites HTML so that local video and audio elements become clickable placeholder images.
 * Clicking one calls mediaClick, which forwards the source and the mode to an Android JavaScript
 * bridge. checkVideoAudioTag injects that script into the head only when at least one video or
 * audio tag exists, then passes each element to constructCustomImgTag. Elements whose source
 * starts with "http" are left unchanged for the WebView to play.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlVideoAudioParser {

    /*Flag to display video and audio in html5 and parse differently*/
    public static final boolean USE_CUSTOM_VIDEO_AUDIO_TAGS = true;


    /**
     * Keeps images inside the view width while preserving their aspect ratio.
     */
    public static final String HEAD_CSS = "<style>img{max-width: 100%; width:auto; height: auto;}</style>";
    /**
     * Injected only into documents that contain media; it relies on the page exposing an object
     * named Android.
     */
    public static final String JAVA_SCRIPT = "<script type=\"text/javascript\">\n" +
            "      function mediaClick(fileUrl, mode) {\n" +
            "           Android.mediaClick(fileUrl, mode);" +
            "      }\n" +
            "  </script>";

    public static final boolean ENABLE_CUSTOM_AUDIO_VIDEO_HTML5_PROCESSING = true;

    /**
     * Returns the serialized document even when no media is found, so the output can differ from
     * the input through jsoup's normalisation.
     */
    public static String checkVideoAudioTag(String str) {
        Document parsedDocument = Jsoup.parse(str);
        Elements videoElements = parsedDocument.getElementsByTag("video");
        Elements audioElements = parsedDocument.getElementsByTag("audio");
        /*If VideoElements and AudioElements is > 0 change attribute accordingly*/
        if ((videoElements != null && videoElements.size() > 0) || (audioElements != null && audioElements.size() > 0)) {
            parsedDocument.head().append(JAVA_SCRIPT);
            for (org.jsoup.nodes.Element elem : videoElements) {
                constructCustomImgTag(parsedDocument, elem, "video");
            }
            for (org.jsoup.nodes.Element elem : audioElements) {
                constructCustomImgTag(parsedDocument, elem, "audio");
            }
        }
        return parsedDocument.html();
    }

    public static void constructCustomImgTag(Document parsedDocument, org.jsoup.nodes.Element elem, String mode) {
        String src = elem.attr("src");
        if (src == null || src.isEmpty()) {
            src = elem.getElementsByTag("source").attr("src");
        }

        if(src.startsWith("http") || src.startsWith("https")){// If the source is an external link then leave the handling to webview
            return;
        }

        /*To store the attr for future handling*/
        String id = elem.attr("id");
        String poster = elem.attr("poster");
        String width = elem.attr("width");
        String height = elem.attr("height");
        /***************************************************/

       /*Removes unwanted attributes before custom tag is constructed*/
        Elements toBeRemoved = elem.getAllElements();
        for (Element e : toBeRemoved) {
            Attributes at = e.attributes();
            for (Attribute a : at.asList())
                e.removeAttr(a.getKey());
        }


        /*Making the element type img with src tag */
        elem.tagName("img");
        if (width != null && !width.isEmpty()
                && height != null && !height.isEmpty()) {
            elem.attr("width", width);
            elem.attr("height", height);
        } else {
            // The width is kept only when both width and height were present; otherwise only a
            // relative width is set and the height follows the image.
            elem.attr("width", "80%");/*This is default value*/
        }

        switch (mode) {
            case "video":
                if (poster != null && !poster.isEmpty()) {
                    elem.attr("src", "goresourcefiles://" + poster);
                } else {
                    elem.attr("src", "godrawablefiles://video_play_indicator.png");
                }

                break;

            case "audio":
                elem.attr("src", "godrawablefiles://play_audio_indicator.png");

                break;


        }

        if(src == null || src.isEmpty()){
            src = "GOSRCID://"+id;
            parsedDocument.body().appendElement("img").attr("src","").attr("width","0").attr("height","0").attr("id", id);
        }

        // Both values are escaped so quotes or parentheses in a path cannot break out of the
        // onclick handler string.
        elem.attr("onclick","mediaClick('"+escapeJavaScriptString(src)+"','"+escapeJavaScriptString(mode)+"');");
    }

    /*Encodes a value so it can be placed inside a single quoted JavaScript string literal*/
    private static String escapeJavaScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
