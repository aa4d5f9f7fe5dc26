/*
 * Loads localized strings from a JSON file into a static map and substitutes them into HTML. The
 * file has a "root" object whose "item" is a single id/value object or an array of them.
 * parseLanguages must run before getValue or returnLocalizedHtmlData returns anything. The same
 * map also stores the current app id and page id, so an item whose id is "app_id" or "page_id" is
 * overwritten.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageParser {

    private static final String LANGUAGE_ROOT_TAG = "root";
    private static final String ITEM_TAG = "item";
    private static final String ITEM_ID = "id";
    private static final String ITEM_VALUE = "value";
    private static final String APP_ID = "app_id";
    private static final String PAGE_ID = "page_id";

    /**
     * Shared static state: entries from an earlier app remain until clearParsedData is called,
     * because parsing a new file only adds or overwrites keys.
     */
    private static HashMap<String, String> languageData = new HashMap<>();

    public static void parseLanguages(String localPath, String appId, String pageId) {
        try {
            // Parsing is skipped when the same appId is already loaded. Only the page id is updated
            // on this early return.
            if (languageData != null && languageData.get(APP_ID) != null && languageData.get(APP_ID).equals(appId)) {
                languageData.put(PAGE_ID, pageId);
                return;
            }
            FileInputStream fin = new FileInputStream(new File(localPath));
            InputStream textFileStream = new BufferedInputStream(fin, 8192);
            BufferedReader br = new BufferedReader(new InputStreamReader(textFileStream));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so the lines are joined without separators before the
            // JSON is parsed.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            JSONObject jsonObject = new JSONObject(sb.toString());
            JSONObject root = jsonObject.getJSONObject(LANGUAGE_ROOT_TAG);
            Object messageNode = root.opt(ITEM_TAG);
            if (messageNode != null) {
                if (messageNode instanceof JSONObject) {
                    JSONObject itemNode = (JSONObject) messageNode;
                    String id = itemNode.getString(ITEM_ID);
                    String value = itemNode.getString(ITEM_VALUE);
                    languageData.put(id, value);
                } else if (messageNode instanceof JSONArray) {
                    JSONArray itemNodes = (JSONArray) messageNode;
                    for (int i = 0; i < itemNodes.length(); i++) {
                        JSONObject itemNode = itemNodes.getJSONObject(i);
                        String id = itemNode.getString(ITEM_ID);
                        String value = itemNode.getString(ITEM_VALUE);
                        languageData.put(id, value);
                    }
                }
            }
            languageData.put(APP_ID, appId);
            languageData.put(PAGE_ID, pageId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getValue(String name) {
        return languageData.get(name);
    }

    public static String getPageId() {
        return languageData.get(PAGE_ID);
    }

    public static void clearParsedData() {
        languageData.clear();
    }

    public static String returnLocalizedHtmlData(String htmlData) {
        // Matches placeholders such as "${Lang:title}", where the key consists of word characters
        // only.
        Pattern pattern = Pattern.compile("\\$\\{Lang:\\w+\\}");
        Matcher matcher = pattern.matcher(htmlData);
        List<String> listMatches = new ArrayList<>();
        while (matcher.find()) {
            listMatches.add(matcher.group(0));
        }
        for (String placeholder : listMatches) {
            // Strips the 7-character "${Lang:" prefix and the closing brace, so "${Lang:title}"
            // gives "title".
            String key = placeholder.substring("${Lang:".length(), placeholder.length() - 1);
            String value = getValue(key);
            if (value != null) {
                // String.replace swaps every occurrence at once, so later duplicate matches find
                // nothing to replace; keys with no value leave their placeholder in place.
                htmlData = htmlData.replace(placeholder, value);
            }
        }

        return htmlData;

    }
}
