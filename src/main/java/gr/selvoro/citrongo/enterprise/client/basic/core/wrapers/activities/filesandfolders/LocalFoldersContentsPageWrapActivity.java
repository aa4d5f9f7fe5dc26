package gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders;

/**
 * Adds no code. The parent's onCreate checks for this type and builds a LocalFoldersContentsPage.
 */
public class LocalFoldersContentsPageWrapActivity extends SharedFoldersContentsPageWrapActivity {
}
