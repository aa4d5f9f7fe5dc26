/*
 * Asks a viewer class found by name at runtime whether a file extension is supported and whether a
 * MIME type can be edited. Each query loads the class and calls its static method by reflection,
 * and any failure, such as the class being absent, gives false.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util.reflect;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;

import java.lang.reflect.Method;

public class IPicselViewer {

    /**
     * Fully qualified class name passed to Class.forName on every call; if it doesn't match a
     * loadable class, both queries return false.
     */
    public static final String PICSEL_VIEWER_PAKAGE_NAME = "gr.selvoro.citrongo.enterprise.client.basic.smartoffice.PicselViewer";

    public static boolean isSupportedExtension(String fullFilePath) {
        boolean bRes = false;
        try {
            Class<?> picselViewer = Class.forName(PICSEL_VIEWER_PAKAGE_NAME);
            Method isSupportedExtension = picselViewer.getMethod("isSupportedExtension", String.class);
            // A null return fails on unboxing; that exception is caught too, so the result stays
            // false.
            bRes = (Boolean) isSupportedExtension.invoke(null, fullFilePath);
        } catch (Exception ignore) {
            if (CompilationConfiguration.isLoggingEnabled()) {
                ignore.printStackTrace();
            }
        }

        return bRes;
    }

    public static boolean canEditThisFile(String mimeType) {
        boolean bRes = false;
        try {
            Class<?> picselViewer = Class.forName(PICSEL_VIEWER_PAKAGE_NAME);
            Method canEditThisFileMethod = picselViewer.getMethod("canEditThisFile", String.class);
            bRes = (Boolean) canEditThisFileMethod.invoke(null, mimeType);
        } catch (Exception ignore) {
            if (CompilationConfiguration.isLoggingEnabled()) {
                ignore.printStackTrace();
            }
        }
        
        return bRes;
    }

}
