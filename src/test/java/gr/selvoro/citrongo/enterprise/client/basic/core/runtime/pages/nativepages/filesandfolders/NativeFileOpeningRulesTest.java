/*
 * Calls the static decision methods of LocalFoldersContentsPage with fixed arguments. Where the
 * answer depends on the build, the expected value is computed from CompilationConfiguration and
 * IPicselViewer, so the tests hold whether or not the office viewer is compiled in.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.reflect.IPicselViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which viewer opens a local file: the office viewer only with its licence, otherwise an outside application. */
@RunWith(RobolectricTestRunner.class)
public class NativeFileOpeningRulesTest {

    @Test
    public void theOfficeViewerNeedsItsLicence() {
        // Without the licence flag the answer is false, even for an extension the viewer may
        // support.
        assertFalse(LocalFoldersContentsPage.decideIfSmartOfficeWillOpenThefile(false, "docx"));
        assertEquals(CompilationConfiguration.shouldUseSmartOfficeViewer() && IPicselViewer.isSupportedExtension("docx"),
                LocalFoldersContentsPage.decideIfSmartOfficeWillOpenThefile(true, "docx"));
    }

    @Test
    public void outsideApplicationsTakeWhatTheOfficeViewerDoesNot() {
        assertTrue(LocalFoldersContentsPage.decideIfExternalApplicationCanBeUsedForViewing(true, false));
        assertFalse(LocalFoldersContentsPage.decideIfExternalApplicationCanBeUsedForViewing(false, false));
        // With both flags true, an outside application is allowed only when the build does not use
        // the office viewer.
        assertEquals(!CompilationConfiguration.shouldUseSmartOfficeViewer(),
                LocalFoldersContentsPage.decideIfExternalApplicationCanBeUsedForViewing(true, true));
    }

    @Test
    public void videosAreToldByTheirExtension() {
        assertTrue(LocalFoldersContentsPage.isVideo("mp4"));
        assertFalse(LocalFoldersContentsPage.isVideo("pdf"));
    }
}
