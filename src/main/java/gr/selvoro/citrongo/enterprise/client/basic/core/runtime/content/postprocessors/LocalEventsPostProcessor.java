package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.postprocessors;

import android.content.ContentValues;
import android.content.Context;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import timber.log.Timber;

/**
 * LocalEventsPostProcessor uses the DataBunch class in order to remove locally stored calendar
 * event rows that are about to be replaced by data retrieved from a remote datasource.
 */
public class LocalEventsPostProcessor {    
    /**
     * Lazily created single instance, shared by every caller of getInstance.
     */
    private static LocalEventsPostProcessor _instance;

    private LocalEventsPostProcessor(){

    }

    /**
     * Get whatever instance of the LocalEventsPostProcessor exists, or create one.
     * @return LocalEventsPostProcessor
     */
    public static LocalEventsPostProcessor getInstance(){
        if (_instance == null) {
            _instance = new LocalEventsPostProcessor();
        }
        return _instance;
    }

    /**
     *
     *Check if a provided storage path is the one used to house calendar event data.
     *@param storagePath A <code>String</code> containing a local database storage path
     *@return <code>true</code> if the feature is enabled and the path is the calendar storage, <code>false</code> otherwise
     */
    public boolean isCalendarStorage(String storagePath) {

        // Returns false whenever the compile-time flag is off, whatever the path. The match is
        // case-insensitive on the whole path, and a null path gives false.
        boolean deletionIndicator = false;
        if(CompilationConfiguration.createLocalEventsTaskNotesForSpeed()) {
            deletionIndicator = ((storagePath != null) && (StringUtils.equalsIgnoreCase(storagePath, "db:DBCgo/D0_11499_DB85")));

            if(deletionIndicator) {
                Timber.d("Received fresh data for calendar db :" + storagePath);
            }
        }

        return deletionIndicator;
    }


    /**
     * Removes any locally stored calendar events whose insert id matches the items about to be inserted.
     *
     * @param applicationContext A <code>Context</code> which provides access to application-specific resources and classes
     * @param dataBunch A <code>DataBunch</code> holding a bundle of data to be inserted into the local DB
     */
    public void replaceLocalCalendarEvents(Context applicationContext, DataBunch dataBunch) {
        if(CompilationConfiguration.createLocalEventsTaskNotesForSpeed()) {
            if (dataBunch.hasDataForInsertion()) {
                for (ContentValues item : dataBunch.getDataForInsertion()) {

                    // These four fields, in this order, make up the key; the order must match the
                    // placeholders in the format call below.
                    String neededKeysFields[] = {
                            "_Title",
                            "_Location",
                            "_StartTime",
                            "_EndTime"
                    };

                    // A field that is missing, empty or "{null}" stays as an empty string, so the
                    // key always has four slots. For example, title "Meeting", no location, start
                    // "10:00" and end "11:00" give "Meeting--10:00-11:00".
                    String parsedKeyFields[] = {
                            "",
                            "",
                            "",
                            ""

                    };

                    int keyIndex = 0;
                    for (String id : neededKeysFields) {

                        if (itemHasValidContentOnField(item, id)) {
                            parsedKeyFields[keyIndex] = item.getAsString(id);
                        }
                        keyIndex++;
                    }

                    String hashKey = String.format("%s-%s-%s-%s",parsedKeyFields[0],parsedKeyFields[1],parsedKeyFields[2],parsedKeyFields[3]);

                    // Identical field values give the same key string, so a re-sent event maps to
                    // the same insert id as its local copy.
                    String uniqueKey = HashingUtilities.hashString(hashKey);

                    Timber.d("Checking for local event "+"title["+item.getAsString("_Title")+"]"
                            +",location["+item.getAsString("_Location")+"]"
                            +",startTime["+item.getAsString("_StartTime")+"]"
                            +",endTime["+item.getAsString("_EndTime")+"]"
                            +" ->> local insert id["+uniqueKey+"]");

                    ReplaceableItemsCollection replaceableItems = new ReplaceableItemsCollection();
                    // The key must be spelled exactly as the placeholder in the delete action text
                    // below.
                    replaceableItems.getStorageForOthers().put("${LOCALINSERTID}", uniqueKey);

                    // Delete all persisted items with the same D0_11499_DB85InsertID
                    final String deleteItemsActionText = "cgo:delete(False,db:DBCgo/D0_11499_DB85,'[D0_11499_DB85InsertID]=_iris_apos;${LOCALINSERTID}_iris_apos;')";
                    // Pool variables are resolved here; the insert id is passed separately in
                    // replaceableItems.
                    String resolvedDeleteActionText = VariableResolver.getInstance().resolveVariables(deleteItemsActionText, VariablesPool.getInstance());

                    // With no execution context the delete is skipped silently and the local row
                    // stays.
                    VirtualMachineExecutionContext vmContext = VirtualMachine.getVMExecutionContext();
                    if (vmContext != null)
                        vmContext.executeAction("", resolvedDeleteActionText, replaceableItems);

                }
            }
        }
    }
    
    
    /**
     * Null, empty and the literal "{null}" in any case all count as no content.
     */
    private static boolean itemHasValidContentOnField(ContentValues item, String fieldName) {
        return item != null && item.containsKey(fieldName) && item.getAsString(fieldName) != null && item.getAsString(fieldName).length() > 0 && !StringUtils.equalsIgnoreCase(item.getAsString(fieldName), "{null}");
    }
    
}
