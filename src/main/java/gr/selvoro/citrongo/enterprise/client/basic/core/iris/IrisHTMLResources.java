/*
 * Unpacks the bundled raw resource htmlpages, a zip archive, into the given folder. The resource
 * is first copied to a temporary htmlpages.zip in the store data directory so it can be passed to
 * the File-based extractor, and that file is deleted afterwards. Any exception is printed and
 * swallowed, so the caller gets no signal of failure, and the temporary file stays in place in
 * that case.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.iris;

import android.content.Context;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.Unzipper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class IrisHTMLResources {

    public static void extractRawHtmlResourcesToInternalStorage(Context context, File outputFolder) {
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.htmlpages);

            File temporarySourceFile = new File(FileSystemLocations.getStoreDataDirPath(), "htmlpages.zip");

            FileSystemOperations.copyFile(inputStream, temporarySourceFile, FileSystemOperations.MODE_AS_IS);
            Unzipper.extractArchive(temporarySourceFile, outputFolder, false);
            temporarySourceFile.delete();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
