/*
 * Exercises the local storage layer under Robolectric. Rows written to DBStorage's persistent and
 * application-definition tables are read back through the tables' own select statements.
 * UniversalSQLiteOpenHelper is asked for the keys it derives for two database names.
 * SettingsSharedPreferences is wrapped around a plain preferences file to round-trip typed values.
 * Each test starts from the device prepared by RuntimeVirtualMachineTest.setUpDevice.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.settings.SettingsSharedPreferences;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;

/** storage.db (through the SQLCipher stand-in) and the encrypted settings preferences. */
@RunWith(RobolectricTestRunner.class)
public class InfraStorageTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so that DBStorage.getInstance and the application's files find
        // the device state they expect.
        RuntimeVirtualMachineTest.setUpDevice();
    }

    @Test
    public void storageDbKeepsRowsAndHoldsEveryTable() {
        DBStorage storage = DBStorage.getInstance();
        ContentValues row = new ContentValues();
        row.put("_key", "welcome");
        row.put("_value", "it's here");
        // The persistent table takes _key and _value columns; the select that follows finds the
        // row by its key alone.
        storage.insert(storage.PersistentTable, row);

        ArrayList<ContentValues> rows = storage.select(storage.PersistentTable,
                storage.PersistentTable.getPersistentValueByKeyStatement("welcome"), null);
        assertEquals(1, rows.size());
        assertEquals("it's here", rows.get(0).getAsString("_value"));

        ContentValues app = new ContentValues();
        app.put(DBStorage.ApplicationDefinition.Id, "2");
        app.put(DBStorage.ApplicationDefinition.GoAppDescriptor, "{}");
        // The descriptor is the JSON text "{}", which is enough for a row that is only looked up
        // by its id "2".
        storage.insert(storage.ApplicationDefinitionTable, app);
        assertEquals(1, storage.select(storage.ApplicationDefinitionTable,
                storage.ApplicationDefinitionTable.getSelectAppByIdStatement("2"), null).size());
    }

    @Test
    public void theDatabaseKeyDependsOnTheDatabasePath() {
        Context context = RuntimeEnvironment.getApplication();
        // Anonymous subclasses with empty onCreate and onUpgrade suffice here, because only
        // generateKey is called and no database is opened.
        String storageKey = new UniversalSQLiteOpenHelper(context, "storage.db", null, 1) {
            public void onCreate(UniversalSQLiteDBContainer db) { }
            public void onUpgrade(UniversalSQLiteDBContainer db, int oldVersion, int newVersion) { }
        }.generateKey();
        String otherKey = new UniversalSQLiteOpenHelper(context, "other.db", null, 1) {
            public void onCreate(UniversalSQLiteDBContainer db) { }
            public void onUpgrade(UniversalSQLiteDBContainer db, int oldVersion, int newVersion) { }
        }.generateKey();
        // a hex key, not the algorithm name the derivation falls back to
        assertTrue(storageKey.matches("[0-9a-f]+"));
        // The context and version are the same and only the file name differs, so different keys
        // show that the name feeds the derivation.
        assertNotEquals(storageKey, otherKey);
    }

    @Test
    public void settingsKeepLongsAndFloatsEncrypted() {
        SharedPreferences plain = RuntimeEnvironment.getApplication().getSharedPreferences("InfraSettings", Context.MODE_PRIVATE);
        // Writes go through the wrapper into the plain file named InfraSettings, which the final
        // assertion inspects directly.
        SharedPreferences settings = new SettingsSharedPreferences(plain);
        settings.edit().putLong("lastsync", 1234567890123L).putFloat("scale", 1.5f).putInt("count", 3).commit();

        assertEquals(1234567890123L, settings.getLong("lastsync", 0));
        assertEquals(1.5f, settings.getFloat("scale", 0), 0);
        assertEquals(3, settings.getInt("count", 0));
        // A key that was never written returns the caller's default, here 7.
        assertEquals(7L, settings.getLong("missing", 7L));
        // nothing is stored under the plain names
        assertTrue(!plain.contains("lastsync") && !plain.contains("scale"));
    }
}
