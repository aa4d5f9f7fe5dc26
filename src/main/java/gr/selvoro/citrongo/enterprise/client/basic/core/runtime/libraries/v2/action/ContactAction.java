/*
 * Carries out contact actions against the platform contacts provider. execute picks a handler by
 * the action name, and each handler reads a JSON "options" property from usrPrefsProps and answers
 * through composeResponse or, for search and the picker, through a later ActionManager callback.
 * Creating and editing turn a JSON contact object into a list of ContentProviderOperation rows
 * applied as one batch. getContactForId reads the same data kinds back into a JSON object with the
 * same keys and type strings, so a contact that was read can be fed to create or edit again. The
 * ids these actions take and return are raw contact ids (RawContacts._ID); the picker path
 * converts the picked aggregate contact id to its first raw contact id before answering.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;

import com.selvoro.plugin.library.model.ActivityResultProcessor;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Chooses its handler from mAction, a field inherited from Action. One instance keeps the raw id
 * of the contact being edited in mRawContactId, which only editContact writes and reads.
 */
public class ContactAction extends Action {

    /**
     * Raw contact id of the contact being edited. editContact sets it after the existence check,
     * and every insert that method queues afterwards reads it, so it must be assigned before those
     * inserts are built. No other handler reads it, and it stays null until an edit gets past the
     * check.
     */
    private String mRawContactId;

    /**
     * Hands the action id to Action and sets up nothing else; the contacts provider is reached
     * later, per call, through the VM execution context.
     */
    public ContactAction(String actionID) {
        super(actionID);
    }

    /**
     * Dispatches on the exact, case-sensitive action name. getContact and findContacts share
     * findContact and are told apart only by the boolean flag. Any other name gets a failure
     * Response with a null message. Exceptions thrown inside a handler, for example while parsing
     * a malformed "options" JSON, are not caught here and reach the caller of execute.
     */
    @Override
    protected Response execute(Properties usrPrefsProps, String callerID, Properties dataProps) throws Exception {
        Response response;

        switch (mAction) {
            case "contacts.getContact":
                response = findContact(usrPrefsProps, callerID, false);
                break;
            case "contacts.createContact":
                response = createContact(usrPrefsProps, callerID);
                break;
            case "contacts.deleteContact":
                response = deleteContact(usrPrefsProps, callerID);
                break;
            case "contacts.findContacts":
                response = findContact(usrPrefsProps, callerID, true);
                break;
            case "contacts.editContact":
                response = editContact(usrPrefsProps, callerID);
                break;
            case "contacts.selectContact":
                response = selectContactFromPhone(usrPrefsProps, callerID);
                break;
            default:
                response = composeResponse(false, (String) null);
                break;
        }
        return response;
    }

    /**
     * Returns the raw contact ids whose CONTACT_ID equals contactId. Only the first row is taken,
     * so the list holds zero or one element. Its caller uses get(0) as the raw id. A null
     * contactId goes through String.valueOf as the text "null", which
     * matches no row and gives an empty list.
     */
    public ArrayList<Long> getAllRawContactIds(String contactId) {
        ArrayList<Long> rawids = new ArrayList<>();
        // Every provider call in this class reaches the ContentResolver through the Context of the
        // VM execution context; there is no resolver field cached between calls.
        ContentResolver resolver = VirtualMachine.getVMExecutionContext().getContext().getContentResolver();
        // The id is bound through the ? placeholder rather than joined into the SQL text, so any
        // characters in it are matched literally against CONTACT_ID.
        Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
        try {
            if (cursor.moveToFirst()) {
                // this Contact has at least one RawContact
                rawids.add(cursor.getLong(0));
            }
        } finally {
            // Closed in finally so the cursor is released even when reading the row throws.
            cursor.close();
        }
        return rawids;
    }

    /**
     * Tells whether a raw contact with the given RawContacts._ID exists.
     */
    private boolean rawContactExists(String rawContactId) {
        ContentResolver resolver = VirtualMachine.getVMExecutionContext().getContext().getContentResolver();
        // Matches RawContacts._ID, the same column deleteContact matches and the id createContact
        // returns, so an id obtained from a create, a search or a pick passes this check. An
        // aggregate Contacts._ID passes only if some raw contact happens to carry the same number.
        Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts._ID + "=?", new String[]{String.valueOf(rawContactId)}, null);
        try {
            // moveToFirst is true exactly when at least one row matched. A null id becomes the
            // text "null" through String.valueOf, matches nothing, and gives false.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Applies the whole batch and returns the new raw contact id as text, or null on any failure.
     * Only cp_results[0] is read, so this relies on the raw contact insert being operation 0, as
     * createContact builds it. For example, a first result URI whose last path segment is 42 gives
     * "42". Integer.parseInt limits the id to Integer.MAX_VALUE; a larger id throws and, like a
     * failed batch, ends in the catch with null.
     */
    private String insertContactGetId(ArrayList<ContentProviderOperation> input) {
        String newRawContactId = null;
        try {
            // applyBatch runs the operations in list order, and the back references in
            // createContact resolve only because the raw contact insert comes first in that order.
            ContentProviderResult[] cp_results = VirtualMachine.getVMExecutionContext().getContext().getContentResolver()
                            .applyBatch(ContactsContract.AUTHORITY, input);
            Uri rawContactUri     = cp_results[0].uri;
            int rawContactId     = Integer.parseInt(rawContactUri.getLastPathSegment());
            Log.e("ID", rawContactId + "");
            newRawContactId = String.valueOf(rawContactId);
        } catch (Exception e) {
            newRawContactId = null;
        }
        return newRawContactId;
    }

    /**
     * Builds one batch that inserts a raw contact and then one data row per supplied field, each
     * tied to the raw contact by a back reference, and applies it through insertContactGetId. It
     * reads options.contact; a missing "options" or "contact" throws out of the method before
     * anything is written. The Response carries the new raw id and true, or a null id, false and
     * "Unable to insert contact". Sections run in a fixed order: name, nickname, phones, emails,
     * addresses, IMs, organizations, websites, birthday, note and photo.
     */
    private Response createContact(Properties usrPrefsProps, String callerID) throws Exception {
        JSONObject options         = new JSONObject(usrPrefsProps.getProperty("options"));
        JSONObject jsonObject      = options.getJSONObject("contact");
        ArrayList<ContentProviderOperation> contentProviderOperation = new ArrayList<>();
        // Taken before anything is added, so it is 0. The raw contact insert below lands at index
        // 0, and every withValueBackReference in this method points at its result, which the
        // provider replaces with the new RawContacts._ID when the batch runs. Adding an operation
        // ahead of that insert would shift the index and point every back reference at the wrong
        // row.
        int rawContactInsertIndex  = contentProviderOperation.size();

        // ACCOUNT_TYPE and ACCOUNT_NAME are both null, so the raw contact is created without any
        // account.
        contentProviderOperation.add(ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        String displayName = "";
        if(jsonObject.opt("displayName")!=null) {
            displayName = jsonObject.opt("displayName").toString();
        }

        // The name parts default to empty strings, so the StructuredName row below is inserted
        // even when "name" is absent, with every part empty.
        String familyName="", givenName="", middleName="", honorificPrefix="", honorificSuffix="";
        if(jsonObject.opt("name")!=null) {
            // Reparses the value's text, so "name" must hold a JSON object; a plain string such as
            // "Bob" makes the JSONObject constructor throw a JSONException out of createContact,
            // and nothing is inserted.
            JSONObject jsonName = new JSONObject(jsonObject.opt("name").toString());

            // opt returns null only for a missing key. A key present with JSON null yields
            // JSONObject.NULL, whose toString is "null", so {"familyName": null} stores the four
            // letters "null" as the family name.
            if(jsonName.opt("familyName")!=null) {
                familyName = (jsonName.opt("familyName").toString());
            }
            if(jsonName.opt("givenName")!=null) {
                givenName = (jsonName.opt("givenName").toString());
            }
            if(jsonName.opt("middleName")!=null) {
                middleName = (jsonName.opt("middleName").toString());
            }
            if(jsonName.opt("honorificPrefix")!=null) {
                honorificPrefix = (jsonName.opt("honorificPrefix").toString());
            }
            if(jsonName.opt("honorificSuffix")!=null) {
                honorificSuffix = (jsonName.opt("honorificSuffix").toString());
            }

        }

        // One StructuredName row carries all five parts. MIMETYPE is set again before each part,
        // but every call sets the same key to the same value, so the row ends up with one MIME
        // type and the five name columns.
        contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)

                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,familyName)

                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,givenName)

                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,middleName)

                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX,honorificPrefix).

                        withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX,honorificSuffix)
                .build());

        // The nickname text goes into DATA1, the column Nickname.NAME names, and also into LABEL
        // of a TYPE_CUSTOM nickname. getContactForId reads it back from Nickname.NAME, so only the
        // DATA1 copy is returned.
        if(jsonObject.opt("nickname")!=null) {
            contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.Data.DATA1,jsonObject.opt("nickname").toString())
                    .withValue(ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM)
                    .withValue(ContactsContract.CommonDataKinds.Nickname.LABEL, jsonObject.opt("nickname").toString())
                    .build());

        }

        //Phone numbers
        if(jsonObject.opt("phoneNumbers")!=null) {
            // Parsed from the value's text, so "phoneNumbers" must be a JSON array, and each
            // element must be an object, since getJSONObject throws otherwise. An empty array adds
            // no phone rows and is not an error.
            JSONArray jArray = new JSONArray(jsonObject.opt("phoneNumbers").toString());
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);
                int preferedValue = 0;
                // Only the string "true" matches. A JSON boolean true is a Boolean and never
                // equals a String, so {"preferred": true} leaves preferedValue at 0. The key must
                // be present, because opt returns null for a missing key and equals cannot be
                // called on null. getContactForId writes "true" or "", which fits this check.
                if (json_data.opt("preferred").equals("true")) {
                    preferedValue = 1;
                }
                // Each branch maps one type string to a Phone.TYPE value, and getContactForId maps
                // those values back to the same strings. Every entry also needs a "number" value,
                // because it is read with toString and no null check.
                if (json_data.opt("type") != null && json_data.opt("type").equals("work")) {
                    // preferedValue goes into IS_SUPER_PRIMARY, and getContactForId turns a stored
                    // 1 back into "true", so the preferred flag survives a read followed by a
                    // create.
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("mobile")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("assistant")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("callback")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("car")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_CAR)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("company_main")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("fax_home")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("fax_work")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("home")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("isdn")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_ISDN)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("main")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("mms")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_MMS)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("other")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("other_fax")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("radio")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_RADIO)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("pager")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_PAGER)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("telex")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_TELEX)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("tty_tdd")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("work_mobile")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && json_data.opt("type").equals("work_pager")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                } else if (json_data.opt("type") != null && !json_data.opt("type").equals("")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                            .build());
                }
            }
        }

        //Emails
        if(jsonObject.opt("emails")!=null) {
            // Same element rules as the phone loop: each entry must be an object holding
            // "preferred", and whenever its type is non-empty also "emailAddress", which is read
            // through toString without a null check.
            JSONArray jArray = new JSONArray(jsonObject.opt("emails").toString());
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);
                int preferedValue = 0;
                if(json_data.opt("preferred").equals("true")) {
                    preferedValue = 1;
                }
                // Only "office" maps to TYPE_WORK here. getContactForId emits a TYPE_WORK address
                // with the type string "work", and this chain sends "work" through the final
                // branch to TYPE_OTHER.
                if(json_data.opt("type")!=null && json_data.opt("type").equals("home")) {
                    // Email.DATA2 is the email TYPE column and Email.DATA1 the address column;
                    // getContactForId reads the same two columns through Email.TYPE and
                    // Email.DATA.
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA1, json_data.opt("emailAddress").toString())
                            .build());
                }
                else if(json_data.opt("type")!=null && json_data.opt("type").equals("office")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA1, json_data.opt("emailAddress").toString())
                            .build());
                }
                else if(json_data.opt("type")!=null && json_data.opt("type").equals("other")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA1, json_data.opt("emailAddress").toString())
                            .build());
                }
                else if(json_data.opt("type")!=null && !json_data.opt("type").equals("")) {
                    // Non-empty types other than home, office and other are stored as TYPE_OTHER,
                    // the same as "other"; an empty or missing type adds no row.
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA1, json_data.opt("emailAddress").toString())
                            .build());
                }
            }
        }

        //Addresses
        if(jsonObject.opt("addresses")!=null) {
            // Each entry with a non-empty type needs all five text keys, streetAddress, region,
            // country, postalCode and locality, because every value is read through toString
            // without a null check. An entry with an empty or missing type is skipped before any
            // of them is read.
            JSONArray jArray = new JSONArray(jsonObject.opt("addresses").toString());
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);
                int preferedValue = 0;
                if(json_data.opt("preferred").equals("true")) {
                    preferedValue = 1;
                }
                if(json_data.opt("type")!=null && json_data.opt("type").equals("work")) {
                    // "locality" is stored in NEIGHBORHOOD, and getContactForId reads NEIGHBORHOOD
                    // back as "locality", so the pair round-trips; CITY and the formatted address
                    // are never written by this method.
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, json_data.opt("streetAddress").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, json_data.opt("region").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, json_data.opt("country").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, json_data.opt("postalCode").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, json_data.opt("locality").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());
                }
                else if(json_data.opt("type")!=null && json_data.opt("type").equals("home")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, json_data.opt("streetAddress").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, json_data.opt("region").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, json_data.opt("country").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, json_data.opt("postalCode").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, json_data.opt("locality").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());
                }
                else if(json_data.opt("type")!=null && json_data.opt("type").equals("other")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, json_data.opt("streetAddress").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, json_data.opt("region").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, json_data.opt("country").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, json_data.opt("postalCode").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, json_data.opt("locality").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());
                }
                else if(json_data.opt("type")!=null && !json_data.opt("type").equals("")) {
                    // Types other than work, home and other fall here and become TYPE_OTHER, the
                    // same value the "other" branch stores.
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, json_data.opt("streetAddress").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, json_data.opt("region").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, json_data.opt("country").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, json_data.opt("postalCode").toString())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, json_data.opt("locality").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());
                }
            }
        }

        //IMs
        if(jsonObject.opt("ims")!=null) {
            // Unlike the other lists, IMs have no fallback branch: a type outside the eight names
            // below adds no row, and that address is dropped without error.
            JSONArray jArray = new JSONArray(jsonObject.opt("ims").toString());
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);
                int preferedValue = 0;
                if(json_data.opt("preferred").equals("true")) {
                    preferedValue = 1;
                }
                if(json_data.opt("type")!=null && json_data.opt("type").equals("skype")) {
                    // The protocol goes into DATA5, the column Im.PROTOCOL names, and the address
                    // into Im.DATA. getContactForId switches on Im.PROTOCOL to pick the same type
                    // string back, so each of these eight names round-trips.
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());
                }
                else if(json_data.opt("type")!=null && json_data.opt("type").equals("yahoo")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());
                }
                else if(json_data.opt("type")!=null && json_data.opt("type").equals("aim")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());
                }
                else if(json_data.opt("type")!=null && json_data.opt("type").equals("google_talk")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());
                }
                else if(json_data.opt("type")!=null && json_data.opt("type").equals("icq")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());
                }
                else if(json_data.opt("type")!=null && json_data.opt("type").equals("jabber")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());
                }
                else if(json_data.opt("type")!=null && json_data.opt("type").equals("msn")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());
                }
                else if(json_data.opt("type")!=null && json_data.opt("type").equals("netmeeting")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());
                }
                else if(json_data.opt("type")!=null && json_data.opt("type").equals("qq")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());
                }
            }
        }

        //Organizations
        if(jsonObject.opt("organizations")!=null) {
            // An entry with a non-empty type needs "name", "department" and "title", all read
            // through toString. They go into DATA1, DATA5 and DATA4, the columns
            // Organization.COMPANY, DEPARTMENT and TITLE name, which is where getContactForId
            // reads them back.
            JSONArray jArray = new JSONArray(jsonObject.opt("organizations").toString());
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);
                int preferedValue = 0;
                if(json_data.opt("preferred").equals("true")) {
                    preferedValue = 1;
                }
                if(json_data.opt("type")!=null && json_data.opt("type").equals("work")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                            .withValue(ContactsContract.Data.DATA1,json_data.opt("name").toString())
                            .withValue(ContactsContract.Data.DATA5,json_data.opt("department").toString())
                            .withValue(ContactsContract.Data.DATA4,json_data.opt("title").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());
                }
                else if(json_data.opt("type")!=null && json_data.opt("type").equals("other")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,ContactsContract.CommonDataKinds.Organization.TYPE_OTHER)
                            .withValue(ContactsContract.Data.DATA1,json_data.opt("name").toString())
                            .withValue(ContactsContract.Data.DATA5,json_data.opt("department").toString())
                            .withValue(ContactsContract.Data.DATA4,json_data.opt("title").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());
                }
                else if(json_data.opt("type")!=null && !json_data.opt("type").equals("")) {
                    // Every non-empty type other than work and other becomes TYPE_OTHER; an empty
                    // or missing type adds no organization row.
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,ContactsContract.CommonDataKinds.Organization.TYPE_OTHER)
                            .withValue(ContactsContract.Data.DATA1,json_data.opt("name").toString())
                            .withValue(ContactsContract.Data.DATA5,json_data.opt("department").toString())
                            .withValue(ContactsContract.Data.DATA4,json_data.opt("title").toString())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                            .build());

                }
            }
        }

        //Websites
        if(jsonObject.opt("urls")!=null) {
            // Each element needs a "website" key, because equals is called on opt's result; an
            // empty string skips the entry instead. No Website.TYPE is set here, while editContact
            // stores TYPE_HOMEPAGE; getContactForId does not read the type, so the difference is
            // not visible on read.
            JSONArray jArray = new JSONArray(jsonObject.opt("urls").toString());
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);
                if(!json_data.opt("website").equals("")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID,rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Website.URL,json_data.opt("website").toString())
                            .build());
                }
            }
        }

        //Birthday
        if(jsonObject.opt("birthday")!=null) {
            // optString gives the value's text, which getBirthdayProperLocale reads as epoch
            // seconds and turns into a yyyy-MM-dd date. If that parse fails, START_DATE is stored
            // as an empty string and the birthday row is still inserted.
            contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE,getBirthdayProperLocale(jsonObject.optString("birthday")))
                    .build());
        }

        //Notes
        if(jsonObject.opt("note")!=null) {
            // The note is stored as given; an empty string still creates a note row, and
            // getContactForId then returns "note" as "".
            contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE,jsonObject.opt("note").toString())
                    .build());
        }

        //Photo
        try {
            // This try covers only the photo step. Errors from the earlier sections escape
            // createContact before any insert, while a photo error goes to the catch below, which
            // still applies the batch.
            if(jsonObject.opt("photo")!=null) {
                JSONObject photoJson = new JSONObject(jsonObject.opt("photo").toString());
                if(photoJson.opt("source")!=null) {
                    // Invalid Base64 makes Base64.decode throw IllegalArgumentException, so the
                    // photo row is never added and control passes to the catch.
                    byte[] base64Bytes = photoJson.opt("source").toString().getBytes();
                    // Base64.DEFAULT is the same flag getContactForId uses when it encodes a
                    // photo, so a photo read from one contact can be passed in here unchanged.
                    byte[] restoredBytes = Base64.decode(base64Bytes, Base64.DEFAULT);

                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.CommonDataKinds.Photo.MIMETYPE,ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, restoredBytes)
                            .build());

                }
            }
        }catch (Exception e) {
            // Even on a photo failure the batch built so far is applied, so the contact is stored
            // without the photo. The Response reports false with whatever id insertContactGetId
            // returned, which may be a real new raw contact id.
            return composeResponse(null,insertContactGetId(contentProviderOperation),false,"Unable to insert contact");
        }
        // Failure is reported when insertContactGetId returned null.
        String newContactId = insertContactGetId(contentProviderOperation);
        return composeResponse(null,newContactId,newContactId != null,newContactId != null ? null : "Unable to insert contact");

    }

    /**
     * Deletes one raw contact by the RawContacts._ID in options.id and reports success only when
     * exactly one row was removed. Every failure, a missing id, an unknown id or an exception
     * while parsing "options", is reported with the same "Contact id not found" message, because
     * the whole body sits inside one catch.
     */
    private Response deleteContact(Properties usrPrefsProps, String callerID) throws Exception {
        ContentResolver cr = VirtualMachine.getVMExecutionContext().getContext().getContentResolver();
        Response response;
        try {
            JSONObject options         = new JSONObject(usrPrefsProps.getProperty("options"));
            if(options.opt("id")!=null) {
                // Any JSON value is taken through toString, so a numeric 42 and the string "42"
                // both become "42" and select the same raw contact.
                String contactId    = options.opt("id").toString();
                // CALLER_IS_SYNCADAPTER=true asks the provider to remove the raw contact at once
                // instead of only flagging it deleted for a later sync, so its data rows go with
                // it and rawContactExists stops finding it.
                int deletedRawContacts = VirtualMachine.getVMExecutionContext().getContext().getContentResolver().delete(
                        ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter( ContactsContract.CALLER_IS_SYNCADAPTER,"true").build(),
                        ContactsContract.RawContacts._ID + " = ?",
                        new String[]{contactId});
                // The selection matches the primary key, so the count is 0 or 1; 0 means no raw
                // contact had that id, and any other count is treated the same way.
                if (deletedRawContacts == 1) {
                    // successfully deleted
                    response = composeResponse(true, (String) null);
                } else {
                    //No contact with that ID.
                    response = composeResponse(false, "Contact id not found");

                }
            }else {
                response = composeResponse(false, "Contact id not found");
            }
        }catch (Exception e) {
            response = composeResponse(false, "Contact id not found");
        }
        return response;
    }

    /**
     * Adds one delete per data kind that editContact can write, each scoped to raw contact rawContactId and
     * one MIME type. Rows of any kind not listed here are left alone. A new kind added to
     * editContact needs a matching delete here, or each edit will add another row of that kind
     * beside the old ones.
     */
    private void clearData(String rawContactId,ArrayList<ContentProviderOperation> ops) {

        //Phone
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " +
                        ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(rawContactId),
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}).build());
        //Email
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " +
                        ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(rawContactId),
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}).build());
        //Organization
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " +
                        ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(rawContactId),
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}).build());
        //Address
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " +
                        ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(rawContactId),
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}).build());
        //IM
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " +
                        ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(rawContactId),
                        ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE}).build());
        //Nickname
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " +
                        ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(rawContactId),
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE}).build());
        //Name
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " +
                        ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(rawContactId),
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}).build());
        //Birthday
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " +
                        ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(rawContactId),
                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE}).build());
        //Notes
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " +
                        ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(rawContactId),
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE}).build());
        //Photo
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " +
                        ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(rawContactId),
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}).build());
        //Websites
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " +
                        ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(rawContactId),
                        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE}).build());

    }

    /**
     * Replaces the data of an existing raw contact with what options.contact holds. It queues
     * deletes for every kind clearData covers, then inserts for each supplied field, and applies
     * both in one batch. Kinds left out of the JSON are removed rather than kept, so callers must
     * send the whole contact; the name row is always rewritten, empty parts included. A contact
     * object without "id" skips all of this and still returns success.
     */
    private Response editContact(Properties usrPrefsProps, String callerID) throws Exception {
        JSONObject options    = new JSONObject(usrPrefsProps.getProperty("options"));
        JSONObject jsonObject = options.getJSONObject("contact");
        if(jsonObject.opt("id")!=null) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            String contactId             = jsonObject.opt("id").toString();

            // The id must be a raw contact id; an aggregate contact id fails here unless it
            // happens to equal some raw contact's id, and in that case the edit is applied to that
            // raw contact.
            if(!rawContactExists(contactId)) {
                return composeResponse(false, "Contact not found");
            }else {
                // The deletes are queued first, so in the batch they run before the inserts added
                // below. The deletes match on raw id and MIME type only, so queuing them after the
                // inserts would delete the newly inserted rows as well.
                clearData(contactId,ops);
                // Unlike createContact, the raw contact already exists, so every insert below
                // carries this id as a plain column value through withValue instead of a back
                // reference.
                mRawContactId = contactId;

                String displayName = "";
                if (jsonObject.opt("displayName") != null) {
                    displayName = jsonObject.opt("displayName").toString();
                }

                String familyName="", givenName="", middleName="", honorificPrefix="", honorificSuffix="";
                if(jsonObject.opt("name")!=null) {
                    JSONObject jsonName = new JSONObject(jsonObject.opt("name").toString());

                    if(jsonName.opt("familyName")!=null) {
                        familyName = (jsonName.opt("familyName").toString());
                    }
                    if(jsonName.opt("givenName")!=null) {
                        givenName = (jsonName.opt("givenName").toString());
                    }
                    if(jsonName.opt("middleName")!=null) {
                        middleName = (jsonName.opt("middleName").toString());
                    }
                    if(jsonName.opt("honorificPrefix")!=null) {
                        honorificPrefix = (jsonName.opt("honorificPrefix").toString());
                    }
                    if(jsonName.opt("honorificSuffix")!=null) {
                        honorificSuffix = (jsonName.opt("honorificSuffix").toString());
                    }

                }

                // Inserted even when "name" is absent, so an edit without a name leaves a
                // StructuredName row whose five parts are all empty strings.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,mRawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)

                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,familyName)

                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,givenName)

                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,middleName)

                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX,honorificPrefix).

                                withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX,honorificSuffix)
                        .build());

                // The nickname is added back only when present; clearData has already queued the
                // delete of the old row, so leaving the key out removes the nickname.
                if(jsonObject.opt("nickname")!=null) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, mRawContactId)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.Data.DATA1,jsonObject.opt("nickname").toString())
                            .withValue(ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM)
                            .withValue(ContactsContract.CommonDataKinds.Nickname.LABEL, jsonObject.opt("nickname").toString())
                            .build());

                }

                //Notes
                if(jsonObject.opt("note")!=null) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Note.NOTE,jsonObject.opt("note").toString())
                            .build());
                }

                //Birthday
                if(jsonObject.opt("birthday")!=null) {
                    // Takes the same epoch-seconds text as createContact; a value that does not
                    // parse is stored as an empty START_DATE instead of being skipped.
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,mRawContactId)
                            .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                            .withValue(ContactsContract.CommonDataKinds.Event.START_DATE,getBirthdayProperLocale(jsonObject.optString("birthday")))
                            .build());
                }

                //Photo
                if(jsonObject.opt("photo")!=null) {
                    JSONObject photoJson = new JSONObject(jsonObject.opt("photo").toString());
                    if(photoJson.opt("source")!=null) {

                        // A bad photo source is caught here, so only the photo is lost: clearData
                        // already queued the delete of the old photo, and the edit goes on without
                        // a new one.
                        try {
                            byte[] base64Bytes = photoJson.opt("source").toString().getBytes();
                            byte[] restoredBytes = Base64.decode(base64Bytes, Base64.DEFAULT);
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, restoredBytes)
                                    .build());

                        } catch (Exception e) {
                            composeResponse(false,(String) null);
                        }
                    }

                }

                //Phone numbers
                if(jsonObject.opt("phoneNumbers")!=null) {
                    // Uses the same type strings as createContact. This chain has no "other"
                    // branch, but "other" reaches the final fallback and is stored as TYPE_OTHER
                    // all the same, so both methods give the same stored type for every string.
                    JSONArray jArray = new JSONArray(jsonObject.opt("phoneNumbers").toString());
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);
                        int preferedValue = 0;
                        if(json_data.opt("preferred").equals("true")) {
                            preferedValue = 1;
                        }
                        if(json_data.opt("type")!=null && json_data.opt("type").equals("work")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                                    .build());
                        }
                        else if(json_data.opt("type")!=null && json_data.opt("type").equals("mobile")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("assistant")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("callback")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("car")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_CAR)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("company_main")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("fax_home")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("fax_work")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("home")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("isdn")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_ISDN)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("main")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("mms")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_MMS)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("other_fax")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("radio")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_RADIO)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("pager")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_PAGER)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("telex")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_TELEX)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("tty_tdd")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("work_mobile")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
                                    .build());
                        } else if (json_data.opt("type") != null && json_data.opt("type").equals("work_pager")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER)
                                    .build());
                        } else if (json_data.opt("type") != null && !json_data.opt("type").equals("")) {
                            // Any non-empty type without a branch of its own is stored as
                            // TYPE_OTHER; an empty or missing type adds no row, and since the old
                            // phone rows were deleted that number is gone.
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.opt("number").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                                    .build());
                        }
                    }
                }

                //Addresses
                if(jsonObject.opt("addresses")!=null) {
                    // Only "work" and "home" have branches of their own; "other" and any other
                    // non-empty type reach the fallback and become TYPE_OTHER, matching
                    // createContact's result for the same input.
                    JSONArray jArray = new JSONArray(jsonObject.opt("addresses").toString());
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);
                        int preferedValue = 0;
                        if(json_data.opt("preferred").equals("true")) {
                            preferedValue = 1;
                        }
                        if(json_data.opt("type")!=null && json_data.opt("type").equals("work")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, json_data.opt("streetAddress").toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, json_data.opt("region").toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, json_data.opt("country").toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, json_data.opt("postalCode").toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, json_data.opt("locality").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
                                    .build());
                        }
                        else if(json_data.opt("type")!=null && json_data.opt("type").equals("home")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, json_data.opt("streetAddress").toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, json_data.opt("region").toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, json_data.opt("country").toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, json_data.opt("postalCode").toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, json_data.opt("locality").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME)
                                    .build());
                        }
                        else if(json_data.opt("type")!=null && !json_data.opt("type").equals("")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, json_data.opt("streetAddress").toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, json_data.opt("region").toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, json_data.opt("country").toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, json_data.opt("postalCode").toString())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, json_data.opt("locality").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER)
                                    .build());
                        }
                    }
                }

                //Organizations
                if(jsonObject.opt("organizations")!=null) {
                    // "work" maps to TYPE_WORK; every other non-empty type, "other" included,
                    // becomes TYPE_OTHER through the second branch.
                    JSONArray jArray = new JSONArray(jsonObject.opt("organizations").toString());
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);
                        int preferedValue = 0;
                        if(json_data.opt("preferred").equals("true")) {
                            preferedValue = 1;
                        }
                        if(json_data.opt("type")!=null && json_data.opt("type").equals("work")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.Data.DATA1,json_data.opt("name").toString())
                                    .withValue(ContactsContract.Data.DATA5,json_data.opt("department").toString())
                                    .withValue(ContactsContract.Data.DATA4,json_data.opt("title").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                                    .build());
                        }
                        else if(json_data.opt("type")!=null && !json_data.opt("type").equals("")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.Data.DATA1,json_data.opt("name").toString())
                                    .withValue(ContactsContract.Data.DATA5,json_data.opt("department").toString())
                                    .withValue(ContactsContract.Data.DATA4,json_data.opt("title").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,ContactsContract.CommonDataKinds.Organization.TYPE_OTHER)
                                    .build());
                        }
                    }
                }

                //IMs
                if(jsonObject.opt("ims")!=null) {
                    // As in createContact, a protocol name outside the eight handled ones adds no
                    // row, and because clearData deleted the old IM rows that address is lost from
                    // the contact.
                    JSONArray jArray = new JSONArray(jsonObject.opt("ims").toString());
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);
                        int preferedValue = 0;
                        if(json_data.opt("preferred").equals("true")) {
                            preferedValue = 1;
                        }
                        if(json_data.opt("type")!=null && json_data.opt("type").equals("skype")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                                    .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE)
                                    .build());
                        }
                        else if(json_data.opt("type")!=null && json_data.opt("type").equals("yahoo")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                                    .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO)
                                    .build());
                        }
                        else if(json_data.opt("type")!=null && json_data.opt("type").equals("aim")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                                    .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM)
                                    .build());
                        }
                        else if(json_data.opt("type")!=null && json_data.opt("type").equals("google_talk")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                                    .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK)
                                    .build());
                        }
                        else if(json_data.opt("type")!=null && json_data.opt("type").equals("icq")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                                    .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ)
                                    .build());
                        }
                        else if(json_data.opt("type")!=null && json_data.opt("type").equals("jabber")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                                    .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER)
                                    .build());
                        }
                        else if(json_data.opt("type")!=null && json_data.opt("type").equals("msn")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                                    .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN)
                                    .build());
                        }
                        else if(json_data.opt("type")!=null && json_data.opt("type").equals("netmeeting")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                                    .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING)
                                    .build());
                        }
                        else if(json_data.opt("type")!=null && json_data.opt("type").equals("qq")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Im.DATA,json_data.opt("imAddress").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY,preferedValue)
                                    .withValue(ContactsContract.Data.DATA5,ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ)
                                    .build());
                        }
                    }
                }

                //Websites
                if(jsonObject.opt("urls")!=null) {
                    // Every element adds a row, including one whose "website" is empty, and each
                    // is typed TYPE_HOMEPAGE. An element without a "website" key makes toString
                    // throw, which leaves the method before applyBatch, so nothing is changed.
                    JSONArray jArray = new JSONArray(jsonObject.opt("urls").toString());
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID,mRawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Website.URL,json_data.opt("website").toString())
                                .withValue(ContactsContract.CommonDataKinds.Website.TYPE,ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE)
                                .build());
                    }
                }

                //Emails
                if(jsonObject.opt("emails")!=null) {
                    // The mapping matches createContact: "home" is TYPE_HOME, "office" is
                    // TYPE_WORK, and any other non-empty type is TYPE_OTHER.
                    JSONArray jArray = new JSONArray(jsonObject.opt("emails").toString());
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);
                        int preferedValue = 0;
                        if(json_data.opt("preferred").equals("true")) {
                            preferedValue = 1;
                        }
                        if(json_data.opt("type")!=null && json_data.opt("type").equals("home")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Email.DATA1, json_data.opt("emailAddress").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Email.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                                    .build());
                        }
                        else if(json_data.opt("type")!=null && json_data.opt("type").equals("office")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Email.DATA1, json_data.opt("emailAddress").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Email.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                                    .build());
                        }
                        else if(json_data.opt("type")!=null && !json_data.opt("type").equals("")) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Email.DATA1, json_data.opt("emailAddress").toString())
                                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, preferedValue)
                                    .withValue(ContactsContract.CommonDataKinds.Email.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
                                    .build());
                        }
                    }
                }
                // One applyBatch carries the deletes and the inserts together. An exception it
                // throws leaves editContact and reaches the caller of execute instead of becoming
                // a failure Response.
                VirtualMachine.getVMExecutionContext().getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            }
        }
        // Reached after a successful batch and also when the contact object has no "id", in which
        // case nothing was written.
        return composeResponse(true, (String) null);
    }

    /**
     * Answers a contact pick. id is an aggregate Contacts._ID, turned into the first raw contact
     * id through getAllRawContactIds, and that raw id is sent to the page's "callback" so it can
     * be used with getContact, editContact or deleteContact. A contact with no raw contact gives
     * an empty list, get(0) throws IndexOutOfBoundsException, and no callback is sent.
     */
    private void getInfoFromSingleContactFromPhone(Properties usrPrefsProps, String callerID, String id) throws Exception {
        ArrayList<Long> rawContactIds = getAllRawContactIds(String.valueOf(id));
        String rawId = String.valueOf(rawContactIds.get(0));

        String callback = usrPrefsProps.getProperty("callback");
        // The callback carries only the raw id with a success flag of true, not the contact's
        // data; the page has to call getContact to read the contact.
        JSONObject contactsObj        = ActionManager.createCallbackValueReturn(true,rawId, null);
        ActionManager.triggerCallback(callerID, ActionManager.createCallback(callback, contactsObj.toString()));

    }

    /**
     * Turns a contact JSON object into a map of its non-empty top-level entries, each kept as
     * text. getString gives nested objects and arrays as their JSON text, so an empty phone list
     * reads "[]" and is dropped, while the name object, even with all parts empty, is non-empty
     * text and is kept. Entries whose value is "", "{}" or "[]" are left out; findContact uses
     * only the size of the result.
     */
    public static HashMap contactJsonToMap(JSONObject obj) throws JSONException {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<?> keys = obj.keys();

        while(keys.hasNext()) {
            String key = (String)keys.next();
            String value = obj.getString(key);
            if(!value.equals("") && value!=null && !value.equals("{}") && !value.equals("[]")) {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Serves two actions. For getContact it reads one raw contact by options.id and answers at
     * once. For findContacts it searches data rows on an AsyncTask, returns success immediately,
     * and delivers the matches later through the page's "callback", so the immediate Response says
     * nothing about whether anything matched.
     */
    private Response findContact(Properties usrPrefsProps, String callerID, boolean isActionFind) throws Exception {

        Response response;

        if(!isActionFind) {
            String contactId                       = null;
            JSONObject optionsJsonObj              = new JSONObject(usrPrefsProps.getProperty("options"));
            // optString returns "" for a missing id, so contactId stays null; rawContactExists
            // then queries the text "null" and reports not found.
            String filterStr                       = optionsJsonObj.optString("id");
            if(filterStr != null && !filterStr.equals("")) {
                contactId = filterStr;
            }
            if(!rawContactExists(contactId)) {
                response = composeResponse(false, "Contact not found");
            }else {
                // getContactForId catches its own exceptions, and it adds every key only after all
                // of its queries, so a failure part way leaves the object empty; the size check
                // below turns that into "Contact not found".
                JSONObject singleContact = getContactForId(VirtualMachine.getVMExecutionContext().getContext(), contactId);
                // One surviving entry or none is treated as an empty contact and reported as not
                // found.
                if(contactJsonToMap(singleContact).size() <= 1) {
                    response = composeResponse(false, "Contact not found");
                }else {
                    response = composeContactResponse(singleContact.toString(), null, true, null, false);
                }
            }
        }else {
            final JSONArray allContacts = new JSONArray();
            JSONObject options  = new JSONObject(usrPrefsProps.getProperty("options"));
            // getString throws JSONException when searchText is missing, and that leaves
            // findContact before any task is started or any callback is planned.
            final String filterStr  = options.getString("searchText");
            // Only the raw contact id of each matching data row is needed, because each match is
            // then read in full through getContactForId.
            final String[] projection        = new String[] {
                    ContactsContract.Data.RAW_CONTACT_ID
            };
            // The eight LIKE clauses are paired one-for-one with the eight equal arguments built
            // in doInBackground; a clause added or removed here needs the same change there. The
            // columns are the generic DATA columns, so the search covers the text every data kind
            // keeps in them, such as names, numbers and email addresses, on every raw contact in
            // the provider.
            final String selection = "(" + ContactsContract.Data.DATA1 + " LIKE ?)" + " OR "
                                     + "(" + ContactsContract.Data.DATA3 + " LIKE ?)" + " OR "
                                     + "(" + ContactsContract.Data.DATA1 + " LIKE ?)" + " OR "
                                     + "(" + ContactsContract.Data.DATA5 + " LIKE ?)" + " OR "
                                     + "(" + ContactsContract.Data.DATA4 + " LIKE ?)" + " OR "
                                     + "(" + ContactsContract.Data.DATA6 + " LIKE ?)" + " OR "
                                     + "(" + ContactsContract.Data.DATA2 + " LIKE ?)" + " OR "
                                     + "(" + ContactsContract.Data.DATA1 + " LIKE ?)";

            // The query and each getContactForId call run off the main thread in doInBackground,
            // and onPostExecute then runs on the main thread, where the callback is sent.
            // allContacts is filled only in the background step and read only after it has
            // returned.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    String matchFilter = "";
                    if(filterStr != null) {
                        matchFilter = filterStr;
                    }

                    // The search text is wrapped in % on both sides, so "an" matches "Anna" and
                    // "Stefan". SQLite's LIKE ignores case for ASCII letters, and a % or _ in the
                    // search text acts as a wildcard. An empty searchText gives "%%", which
                    // matches every row with any of these columns set.
                    String likeFilter = "%" + matchFilter + "%";
                    String[] selectionArgs = {likeFilter, likeFilter, likeFilter, likeFilter,
                            likeFilter, likeFilter, likeFilter, likeFilter
                    };
                    Cursor cursor = VirtualMachine.getVMExecutionContext().getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                            projection,
                            selection,
                            selectionArgs, null);

                    // RAW_CONTACT_ID is the only projected column, so this index is found once and
                    // reused for every row.
                    int rawContactIdColumn = cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                    // One entry is added per matching data row, not per contact: a raw contact
                    // whose given name and email both match is read twice and appears twice in
                    // allContacts.
                    while (cursor.moveToNext()) {
                        final String id = cursor.getString(rawContactIdColumn);
                        allContacts.put(getContactForId(VirtualMachine.getVMExecutionContext().getContext(), id));
                    }
                    cursor.close();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    JSONObject contactsObj;
                    String callback = usrPrefsProps.getProperty("callback");
                    // No match is reported as a failure with "Contact not found" together with the
                    // empty array; any match is reported as success with no message.
                    if(allContacts.length() == 0) {
                        contactsObj = ActionManager.createCallbackDataContact(allContacts, false, "Contact not found");
                        ActionManager.triggerCallback(callerID, ActionManager.createCallback(callback, contactsObj.toString()));
                    }else {
                        contactsObj = ActionManager.createCallbackDataContact(allContacts, true, null);
                        ActionManager.triggerCallback(callerID, ActionManager.createCallback(callback, contactsObj.toString()));
                    }
                }
            }.execute();
            response = composeResponse(true, (String) null);
        }
        return response;
    }

    /**
     * Reads every supported data kind of one raw contact into a JSON object whose keys and type
     * strings match the ones createContact and editContact read. Each kind has its own query and
     * cursor. Single-valued parts take the first row; list kinds take every row whose type has a
     * case in their switch and skip the rest, such as custom types. Any exception is printed and
     * the object returned as it stands, which is empty because every key is added at the end.
     */
    private static JSONObject getContactForId(Context context, String contactId) {

        JSONObject contactFinalJson = new JSONObject();

        try {
            String displayName = "";
            // DISPLAY_NAME here is the display-name column of the raw contact's own StructuredName
            // row, read from the first such row only; the aggregate contact's display name is not
            // consulted.
            String[] columnsName = new String[]{ ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME};
            String whereName = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParametersName = new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
            Cursor contactsName = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columnsName, whereName, whereParametersName, null);
            if (contactsName.moveToFirst()) {
                displayName = contactsName.getString(0);
            }
            contactsName.close();

            String nickName = "";
            String[] columnsNickName = new String[]{ ContactsContract.CommonDataKinds.Nickname.NAME};
            String whereNickName = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParametersNickName = new String[]{contactId, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE };
            Cursor contactsNickName = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columnsNickName, whereNickName, whereParametersNickName, null);
            if (contactsNickName.moveToFirst()) {
                nickName = contactsNickName.getString(0);
            }
            contactsNickName.close();

            //Note
            String note = null;
            // note starts as null, unlike most parts, so a raw contact without a note row gets no
            // "note" key at all: org.json's put with a null value removes the key instead of
            // storing null.
            String[] columns = new String[]{ ContactsContract.CommonDataKinds.Note.NOTE};
            String where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParameters = new String[]{contactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };
            Cursor contactsNote = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns, where, whereParameters, null);
            if (contactsNote.moveToFirst()) {
                note = contactsNote.getString(0);
            }
            contactsNote.close();

            // Each name part is a separate query on the same StructuredName row kind; if a raw
            // contact has more than one name row, each part comes from whichever row its own
            // cursor returns first.
            String familyName = "";
            String[] columnsfamilyName = new String[]{ ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME};
            String wherefamilyName = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParametersfamilyName = new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
            Cursor contactsfamilyName = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columnsfamilyName, wherefamilyName, whereParametersfamilyName, null);
            if (contactsfamilyName.moveToFirst()) {
                familyName = contactsfamilyName.getString(0);
            }
            contactsfamilyName.close();

            String givenName = "";
            String[] columnsgivenName = new String[]{ ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME};
            String wheregivenName = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParametersgivenName = new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
            Cursor contactsgivenName = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columnsgivenName, wheregivenName, whereParametersgivenName, null);
            if (contactsgivenName.moveToFirst()) {
                givenName = contactsgivenName.getString(0);
            }
            contactsgivenName.close();

            String middleName = "";
            String[] columnsmiddleName = new String[]{ ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME};
            String wheremiddleName = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParametersmiddleName = new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
            Cursor contactsmiddleName = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columnsmiddleName, wheremiddleName, whereParametersmiddleName, null);
            if (contactsmiddleName.moveToFirst()) {
                middleName = contactsmiddleName.getString(0);
            }
            contactsmiddleName.close();

            String prefix = "";
            String[] columnsPrefix = new String[]{ ContactsContract.CommonDataKinds.StructuredName.PREFIX};
            String wherePrefix = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParametersPrefix = new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
            Cursor contactsPrefix = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columnsPrefix, wherePrefix, whereParametersPrefix, null);
            if (contactsPrefix.moveToFirst()) {
                prefix = contactsPrefix.getString(0);
            }
            contactsPrefix.close();

            //Suffix
            String suffix = null;
            // Like note, suffix stays null when there is no name row, and name.put then leaves
            // "honorificSuffix" out of the name object entirely.
            String[] columnsSuffix = new String[]{ ContactsContract.CommonDataKinds.StructuredName.SUFFIX};
            String whereSuffix = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParametersSuffix = new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
            Cursor contactsSuffix = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columnsSuffix, whereSuffix, whereParametersSuffix, null);
            if (contactsSuffix.moveToFirst()) {
                suffix = contactsSuffix.getString(0);
            }
            contactsSuffix.close();

            //Phones
            JSONArray phoneNumbers                 = new JSONArray();
            // Phone.CONTENT_URI returns only phone rows, so no MIME filter is needed. The null
            // projection returns every column, which is why getColumnIndex finds NUMBER, TYPE and
            // IS_SUPER_PRIMARY.
            Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?", new String[]{contactId}, null);

            while (phones.moveToNext()) {
                String number                     = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int type                          = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                int isPrefered                    = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY));
                // "preferred" is "true" when IS_SUPER_PRIMARY is 1 and "" otherwise, the form
                // createContact's check expects, so a read entry is inserted again with the same
                // flag.
                String prefered = "";
                if(isPrefered == 1) {
                    prefered = "true";
                }
                // Each case turns a Phone.TYPE constant into the type string createContact maps
                // back to it. TYPE_CUSTOM has no case, so numbers with a custom label are left out
                // of phoneNumbers.
                switch (type) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        JSONObject phoneInformationHome  = new JSONObject();
                        phoneInformationHome.put("type", "home");
                        phoneInformationHome.put("number", number);
                        phoneInformationHome.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationHome);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        JSONObject phoneInformationMobile = new JSONObject();
                        phoneInformationMobile.put("type", "mobile");
                        phoneInformationMobile.put("number", number);
                        phoneInformationMobile.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationMobile);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        JSONObject phoneInformationWork  = new JSONObject();
                        phoneInformationWork.put("type", "work");
                        phoneInformationWork.put("number", number);
                        phoneInformationWork.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationWork);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                        JSONObject phoneInformationFaxWork = new JSONObject();
                        phoneInformationFaxWork.put("type", "fax_work");
                        phoneInformationFaxWork.put("number", number);
                        phoneInformationFaxWork.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationFaxWork);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                        JSONObject phoneInformationFaxHome = new JSONObject();
                        phoneInformationFaxHome.put("type", "fax_home");
                        phoneInformationFaxHome.put("number", number);
                        phoneInformationFaxHome.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationFaxHome);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                        JSONObject phoneInformationPager = new JSONObject();
                        phoneInformationPager.put("type", "pager");
                        phoneInformationPager.put("number", number);
                        phoneInformationPager.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationPager);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                        JSONObject phoneInformationOther = new JSONObject();
                        phoneInformationOther.put("type", "other");
                        phoneInformationOther.put("number", number);
                        phoneInformationOther.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationOther);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                        JSONObject phoneInformationCallback = new JSONObject();
                        phoneInformationCallback.put("type", "callback");
                        phoneInformationCallback.put("number", number);
                        phoneInformationCallback.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationCallback);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                        JSONObject phoneInformationCar = new JSONObject();
                        phoneInformationCar.put("type", "car");
                        phoneInformationCar.put("number", number);
                        phoneInformationCar.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationCar);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                        JSONObject phoneInformationCompanyMain = new JSONObject();
                        phoneInformationCompanyMain.put("type", "company_main");
                        phoneInformationCompanyMain.put("number", number);
                        phoneInformationCompanyMain.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationCompanyMain);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                        JSONObject phoneInformationIsdn = new JSONObject();
                        phoneInformationIsdn.put("type", "isdn");
                        phoneInformationIsdn.put("number", number);
                        phoneInformationIsdn.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationIsdn);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                        JSONObject phoneInformationTypeMain = new JSONObject();
                        phoneInformationTypeMain.put("type", "main");
                        phoneInformationTypeMain.put("number", number);
                        phoneInformationTypeMain.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationTypeMain);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                        JSONObject phoneInformationOtherFax = new JSONObject();
                        phoneInformationOtherFax.put("type", "other_fax");
                        phoneInformationOtherFax.put("number", number);
                        phoneInformationOtherFax.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationOtherFax);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                        JSONObject phoneInformationRadio = new JSONObject();
                        phoneInformationRadio.put("type", "radio");
                        phoneInformationRadio.put("number", number);
                        phoneInformationRadio.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationRadio);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                        JSONObject phoneInformationTelex = new JSONObject();
                        phoneInformationTelex.put("type", "telex");
                        phoneInformationTelex.put("number", number);
                        phoneInformationTelex.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationTelex);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                        JSONObject phoneInformationTty = new JSONObject();
                        phoneInformationTty.put("type", "tty_tdd");
                        phoneInformationTty.put("number", number);
                        phoneInformationTty.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationTty);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                        JSONObject phoneInformationWorkMobile = new JSONObject();
                        phoneInformationWorkMobile.put("type", "work_mobile");
                        phoneInformationWorkMobile.put("number", number);
                        phoneInformationWorkMobile.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationWorkMobile);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                        JSONObject phoneInformationWorkPager = new JSONObject();
                        phoneInformationWorkPager.put("type", "work_pager");
                        phoneInformationWorkPager.put("number", number);
                        phoneInformationWorkPager.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationWorkPager);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                        JSONObject phoneInformationAssistant = new JSONObject();
                        phoneInformationAssistant.put("type", "assistant");
                        phoneInformationAssistant.put("number", number);
                        phoneInformationAssistant.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationAssistant);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                        JSONObject phoneInformationMms = new JSONObject();
                        phoneInformationMms.put("type", "mms");
                        phoneInformationMms.put("number", number);
                        phoneInformationMms.put("preferred",prefered);
                        phoneNumbers.put(phoneInformationMms);
                        break;
                }
            }
            phones.close();

            //Emails
            JSONArray emailAddress                 = new JSONArray();
            // Phone.RAW_CONTACT_ID and Email.RAW_CONTACT_ID name the same raw_contact_id column,
            // and Email.CONTENT_URI limits the rows to emails.
            Cursor emails = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?", new String[]{contactId}, null);

            while (emails.moveToNext()) {
                String emailAddrs                 = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                int type                          = emails.getInt(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                int isPrefered                    = emails.getInt(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY));
                String prefered = "";
                if(isPrefered == 1) {
                    prefered = "true";
                }
                // Only home, work and other have cases; mobile and custom email types are left out
                // of the result.
                switch (type) {
                    case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                        JSONObject emailInfoHome = new JSONObject();
                        emailInfoHome.put("type", "home");
                        emailInfoHome.put("emailAddress", emailAddrs);
                        emailInfoHome.put("preferred",prefered);
                        emailAddress.put(emailInfoHome);
                        break;
                    case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                        JSONObject emailInfoWork = new JSONObject();
                        emailInfoWork.put("type", "work");
                        emailInfoWork.put("emailAddress", emailAddrs);
                        emailInfoWork.put("preferred",prefered);
                        emailAddress.put(emailInfoWork);
                        break;
                    case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                        JSONObject emailInfoOther = new JSONObject();
                        emailInfoOther.put("type", "other");
                        emailInfoOther.put("emailAddress", emailAddrs);
                        emailInfoOther.put("preferred",prefered);
                        emailAddress.put(emailInfoOther);
                        break;
                }
            }
            emails.close();

            //Address
            JSONArray addressJson                  = new JSONArray();
            // Only home, work and other addresses are read; custom ones are left out. The columns
            // read are the five createContact writes, with NEIGHBORHOOD reported as "locality".
            Cursor address = context.getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?", new String[]{contactId}, null);

            while(address.moveToNext()) {
                int type                          = address.getInt(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                // IS_SUPER_PRIMARY is a column common to all data rows, so reading it through
                // Phone's constant gives the address row's own flag.
                int isPrefered = address.getInt(address.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY));
                String prefered = "";
                if(isPrefered == 1) {
                    prefered = "true";
                }
                switch (type) {
                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                        //Home Address Information
                        String streetHome              = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        String regionHome               = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        String countryHome             = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        String postalcodeHome          = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        String neighbourhoodHome       = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));

                        JSONObject addressJsonHome = new JSONObject();
                        addressJsonHome.put("type"          , "home");
                        addressJsonHome.put("streetAddress" , streetHome);
                        addressJsonHome.put("locality"      , neighbourhoodHome);
                        addressJsonHome.put("region"        , regionHome);
                        addressJsonHome.put("postalCode"    , postalcodeHome);
                        addressJsonHome.put("country"       , countryHome);
                        addressJsonHome.put("preferred",      prefered);
                        addressJson.put(addressJsonHome);
                        break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                        //Work Address Information
                        String streetWork              = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        String regionWork              = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        String countryWork             = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        String postalcodeWork          = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        String neighbourhoodWork       = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));

                        JSONObject addressJsonwork = new JSONObject();
                        addressJsonwork.put("type"          , "work");
                        addressJsonwork.put("streetAddress" , streetWork);
                        addressJsonwork.put("locality"      , neighbourhoodWork);
                        addressJsonwork.put("region"        , regionWork);
                        addressJsonwork.put("postalCode"    , postalcodeWork);
                        addressJsonwork.put("country"       , countryWork);
                        addressJsonwork.put("preferred",      prefered);
                        addressJson.put(addressJsonwork);
                        break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                        //Other Address Information
                        String streetOther              = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        String regionOther              = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        String countryOther             = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        String postalcodeOther          = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        String neighbourhoodOther       = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));

                        JSONObject addressJsonOther = new JSONObject();
                        addressJsonOther.put("type"          , "other");
                        addressJsonOther.put("streetAddress" , streetOther);
                        addressJsonOther.put("locality"      , neighbourhoodOther);
                        addressJsonOther.put("region"        , regionOther);
                        addressJsonOther.put("postalCode"    , postalcodeOther);
                        addressJsonOther.put("country"       , countryOther);
                        addressJsonOther.put("preferred",      prefered);
                        addressJson.put(addressJsonOther);
                        break;
                }
            }
            address.close();

            //Organization
            JSONArray orgaJson                   = new JSONArray();

            String whereNameOrg        = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParametersNameOrg = new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

            // Selected by MIME type on the Data table with every column returned, so
            // getColumnIndex finds Organization's COMPANY, DEPARTMENT and TITLE columns.
            Cursor organization = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereNameOrg, whereParametersNameOrg, null);

            while (organization.moveToNext()) {
                int type                          = organization.getInt(organization.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
                int isPrefered = organization.getInt(organization.getColumnIndex(ContactsContract.CommonDataKinds.Organization.IS_SUPER_PRIMARY));
                String prefered = "";
                if(isPrefered == 1) {
                    prefered = "true";
                }
                // TYPE_WORK and TYPE_OTHER are read; custom organization types are skipped.
                // COMPANY comes out under "name", the key createContact writes into that column.
                switch (type) {
                  case ContactsContract.CommonDataKinds.Organization.TYPE_WORK:

            //Work Organization Information
            String companyWork              = organization.getString(organization.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
            String departmentWork           = organization.getString(organization.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
            String titleWork                = organization.getString(organization.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));

            JSONObject orgaJsonWork         = new JSONObject();
            orgaJsonWork.put("type"     , "work");
            orgaJsonWork.put("name"     , companyWork);
            orgaJsonWork.put("department" , departmentWork);
            orgaJsonWork.put("title"    , titleWork);
            orgaJsonWork.put("preferred",      prefered);
            orgaJson.put(orgaJsonWork);
                       break;
                  case ContactsContract.CommonDataKinds.Organization.TYPE_OTHER:

            //Other Organization Information
            String companyOther              = organization.getString(organization.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
            String departmentOther           = organization.getString(organization.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
            String titleOther                = organization.getString(organization.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));

            JSONObject orgaJsonOther         = new JSONObject();
            orgaJsonOther.put("type"     , "other");
            orgaJsonOther.put("name"     , companyOther);
            orgaJsonOther.put("department" , departmentOther);
            orgaJsonOther.put("title"    , titleOther);
            orgaJsonOther.put("preferred",      prefered);
            orgaJson.put(orgaJsonOther);
                        break;
                }
            }
            organization.close();

            //Birthday
            String birthDayInString = "";
            String whereNamebirthday        = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParametersNamebirthday = new String[]{contactId, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};

            // Only TYPE_BIRTHDAY events count; with several birthday rows the last one read wins,
            // because each overwrites birthDayInString.
            Cursor birthday = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereNamebirthday, whereParametersNamebirthday, null);
            try {

            while (birthday.moveToNext()) {
                int type                          = birthday.getInt(birthday.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));

                switch (type) {
                    case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:

                        String birthdayDate              = birthday.getString(birthday.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));

                        JSONObject birthdayJson         = new JSONObject();
                        long birthDayInLong = 0;
                        // A non-empty START_DATE is turned into epoch seconds; an empty one leaves
                        // 0, which is then sent as the string "0".
                        if(!birthdayDate.equals("")) {
                            birthDayInLong = getBirthdayProperLocaleToSend(birthdayDate);
                        }
                        // Kept as text, so the birthday goes out as a string of seconds such as
                        // "86400", the same form createContact's birthday field reads.
                        birthDayInString = String.valueOf(birthDayInLong);
                        birthdayJson.put("birthday", birthDayInLong);

                        break;

                }
            }
            } finally {
                birthday.close();
            }

            //Websites
            JSONArray webJson = new JSONArray();
            String[] columnsWebsite = new String[]{ ContactsContract.CommonDataKinds.Website.URL};
            String whereWebsite = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParametersWebsite = new String[]{contactId, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};

            // Every website row is read, empty URLs included, and only the URL is kept; each
            // becomes an object holding one "website" entry.
            Cursor contactsWebsite = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columnsWebsite, whereWebsite, whereParametersWebsite, null);

            while (contactsWebsite.moveToNext()) {

                        String website = contactsWebsite.getString(0);
                        JSONObject webJsonObject = new JSONObject();
                        webJsonObject.put("website", website);
                        webJson.put(webJsonObject);
           }
            contactsWebsite.close();

            //IMs
            JSONArray imsJson                    = new JSONArray();

            // No MIME filter: every data row of the raw contact is visited and switched on the
            // value in the Im.PROTOCOL column, so rows of other kinds reach the switch too.
            Cursor iMessage = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?", new String[]{contactId}, null);

            while (iMessage.moveToNext()) {
                int protocol                    = iMessage.getInt(iMessage.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
                String mimeType                 = iMessage.getString(iMessage.getColumnIndex(ContactsContract.Data.MIMETYPE));
                int isPrefered = iMessage.getInt(iMessage.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY));
                String prefered = "";
                if(isPrefered == 1) {
                    prefered = "true";
                }
                // PROTOCOL_CUSTOM and any protocol without a case add nothing to imsJson.
                switch (protocol) {
                   case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:

                       //MSN
                       String protocoloMSN           = iMessage.getString(iMessage.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));

                       JSONObject imsJsonObjectMSN   = new JSONObject();
                       imsJsonObjectMSN.put("type", "msn");
                       imsJsonObjectMSN.put("imAddress", protocoloMSN);
                       imsJsonObjectMSN.put("preferred",      prefered);
                       imsJson.put(imsJsonObjectMSN);
                       break;

                   case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
                        //YAHOO
                        String protocoloYahoo             = iMessage.getString(iMessage.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));

                        JSONObject imsJsonObjectYahoo     = new JSONObject();
                        imsJsonObjectYahoo.put("type", "yahoo");
                        imsJsonObjectYahoo.put("imAddress", protocoloYahoo);
                        imsJsonObjectYahoo.put("preferred",      prefered);
                        imsJson.put(imsJsonObjectYahoo);
                       break;

                   case ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE:
                       //SKYPE
                       String protocoloSkype             = iMessage.getString(iMessage.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));

                       JSONObject imsJsonObjectSkype     = new JSONObject();
                       imsJsonObjectSkype.put("type", "skype");
                       imsJsonObjectSkype.put("imAddress", protocoloSkype);
                       imsJsonObjectSkype.put("preferred",      prefered);
                       imsJson.put(imsJsonObjectSkype);
                       break;

                   case ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ:
                       //QQ
                       String protocoloQQ                = iMessage.getString(iMessage.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                       JSONObject imsJsonObjectQQ        = new JSONObject();
                       imsJsonObjectQQ.put("type", "qq");
                       imsJsonObjectQQ.put("imAddress", protocoloQQ);
                       imsJsonObjectQQ.put("preferred",      prefered);
                       imsJson.put(imsJsonObjectQQ);
                       break;

                   case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
                       //PROTOCOL_GOOGLE_TALK
                       String protocoloGoogleTalk        = iMessage.getString(iMessage.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                       JSONObject imsJsonObjectGoogleTalk= new JSONObject();
                       imsJsonObjectGoogleTalk.put("type", "google_talk");
                       imsJsonObjectGoogleTalk.put("imAddress", protocoloGoogleTalk);
                       imsJsonObjectGoogleTalk.put("preferred",      prefered);
                       imsJson.put(imsJsonObjectGoogleTalk);
                       break;

                   case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ:
                       //PROTOCOL_ICQ
                       String protocoloICQ          = iMessage.getString(iMessage.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                       JSONObject imsJsonObjectICQ  = new JSONObject();
                       imsJsonObjectICQ.put("type", "icq");
                       imsJsonObjectICQ.put("imAddress", protocoloICQ);
                       imsJsonObjectICQ.put("preferred",      prefered);
                       imsJson.put(imsJsonObjectICQ);
                       break;

                   case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
                       //PROTOCOL_JABBER
                       String protocoloJabber          = iMessage.getString(iMessage.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                       JSONObject imsJsonObjectJabber  = new JSONObject();
                       imsJsonObjectJabber.put("type", "jabber");
                       imsJsonObjectJabber.put("imAddress", protocoloJabber);
                       imsJsonObjectJabber.put("preferred",      prefered);
                       imsJson.put(imsJsonObjectJabber);
                       break;

                   case ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING:
                       //PROTOCOL_NETMEETING
                       String protocoloNetmeeting          = iMessage.getString(iMessage.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                       JSONObject imsJsonObjectNetmeeting  = new JSONObject();
                       imsJsonObjectNetmeeting.put("type", "netmeeting");
                       imsJsonObjectNetmeeting.put("imAddress", protocoloNetmeeting);
                       imsJsonObjectNetmeeting.put("preferred",      prefered);
                       imsJson.put(imsJsonObjectNetmeeting);
                       break;

                   case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
                       //PROTOCOL_AIM, only for IM rows since other kinds read as protocol 0 too
                       if (mimeType.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
                           String protocoloAim          = iMessage.getString(iMessage.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                           JSONObject imsJsonObjectAim        = new JSONObject();
                           imsJsonObjectAim.put("type", "aim");
                           imsJsonObjectAim.put("imAddress", protocoloAim);
                           imsJsonObjectAim.put("preferred",      prefered);
                           imsJson.put(imsJsonObjectAim);
                       }

                       break;

                }

            }
            iMessage.close();

            //Photo
            JSONObject photoJsonObject       = new JSONObject();
            String whereNamePhoto        = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParametersNamePhoto = new String[]{contactId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};

            // Every column is returned so that getColumnIndex finds PHOTO_URI, which points at the
            // stored photo.
            Cursor photoCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereNamePhoto, whereParametersNamePhoto, null);
            // With several photo rows, each decoded photo replaces the "source" of the one before,
            // so the last row read wins.
            while (photoCursor.moveToNext()) {
                String photoSource              = photoCursor.getString(photoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_URI));
                if (photoSource != null) {
                    try {
                        ContentResolver cr = context.getContentResolver();
                        InputStream inputStream = cr.openInputStream(Uri.parse(photoSource));
                        Bitmap bitmap;
                        try {
                            bitmap = BitmapFactory.decodeStream(inputStream);
                        } finally {
                            // Closed in finally, after decodeStream has read it, so the stream is
                            // released even if decoding throws.
                            inputStream.close();
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The picture is re-encoded as JPEG at quality 100, so the returned bytes
                        // differ from the stored bytes even though they show the same image.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] data = baos.toByteArray();
                        String encodedImage = Base64.encodeToString(data, Base64.DEFAULT);
                        photoJsonObject.put("type", "");
                        photoJsonObject.put("source", encodedImage);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            photoCursor.close();

            // A contact without a photo still gets a photo object with empty "type" and "source",
            // so readers always find both keys.
            if (!photoJsonObject.has("type") && !photoJsonObject.has("source")) {
                photoJsonObject.put("type", "");
                photoJsonObject.put("source", "");
            }

            // Keys are added only here, after every query has finished, which is why a failure
            // anywhere above returns an empty object. "id" is the raw contact id string the caller
            // passed in.
            contactFinalJson.put("id", contactId);
            contactFinalJson.put("displayName", displayName);
            contactFinalJson.put("nickname", nickName);
            JSONObject name = new JSONObject();
            name.put("familyName",familyName);
            name.put("givenName",givenName);
            name.put("middleName",middleName);
            name.put("honorificPrefix",prefix);
            name.put("honorificSuffix",suffix);
            contactFinalJson.put("name", name);

            contactFinalJson.put("phoneNumbers", phoneNumbers);
            contactFinalJson.put("emails", emailAddress);
            contactFinalJson.put("addresses", addressJson);
            contactFinalJson.put("ims", imsJson);
            contactFinalJson.put("organizations", orgaJson);
            // "" when the raw contact has no birthday row, otherwise the seconds string built
            // above.
            contactFinalJson.put("birthday", birthDayInString);
            contactFinalJson.put("note", note);
            contactFinalJson.put("photo", photoJsonObject);
            contactFinalJson.put("urls", webJson);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return contactFinalJson;
    }

    /**
     * Turns epoch seconds given as text into a yyyy-MM-dd date string for Event.START_DATE. The
     * seconds are multiplied by 1000 for Date, and %tF formats the date in the default time zone;
     * with a UTC zone, "86400" gives "1970-01-02". Any failure, such as non-numeric or empty
     * input, is swallowed and "" is returned.
     */
    private String getBirthdayProperLocale(String timestampEpoch) {
        String formattedDate = "";
        try {
            long timeInLong                  = Long.parseLong(timestampEpoch);
            Date date                        = new Date(timeInLong*1000);
            Locale current                   = VirtualMachine.getVMExecutionContext().getContext().getResources().getConfiguration().locale;
            formattedDate = String.format(current,"%tF", date);
        }catch (Exception e) {
        }
        return formattedDate;
    }

    /**
     * Reverses getBirthdayProperLocale: parses a START_DATE string into epoch seconds, trying
     * yyyy/MM/dd first, then yyyy-MM-dd, and finally treating the text as a number of seconds.
     * Dates are parsed as midnight in the default time zone, so with UTC "1970-01-02" fails the
     * first pattern, matches the second, and gives 86400. Text that fits none of the three makes
     * Long.parseLong throw NumberFormatException, which getContactForId's catch turns into an
     * empty contact.
     */
    private static long getBirthdayProperLocaleToSend(String dateFormated) {
        Locale locale = VirtualMachine.getVMExecutionContext().getContext().getResources().getConfiguration().locale;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date dateReturn = null;
        try {
            dateReturn = sdf.parse(dateFormated);
        } catch (ParseException e) {
            e.printStackTrace();
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
            try {
                dateReturn = sdf1.parse(dateFormated);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
            if(dateReturn == null) {
                // Reached only when both patterns failed; a stored value that is already seconds,
                // such as "86400", comes back as 86400.
                return Long.parseLong(dateFormated);
            }
        }
        // getTime is in milliseconds, so dividing by 1000 drops the sub-second part and gives the
        // seconds createContact expects.
        return dateReturn.getTime()/1000;
    }

    /**
     * Opens the system contact picker and returns success at once. The pick is answered later by
     * the processor registered under request code 58, which passes pageScope on as the caller id
     * of the callback. A cancelled pick is only logged, so the page gets no callback in that case.
     */
    private Response selectContactFromPhone(final Properties usrPrefsProps, final String pageScope) {

       ActivityResultProcessor selectContactResultProcessor =  new ActivityResultProcessor() {
            @Override
            public void processActivityResult(int requestCode, int resultCode, Intent data) {
                // requestCode is checked here as well, so a result for any other code handed to
                // this processor is ignored.
                if(requestCode==58 && resultCode==Activity.RESULT_CANCELED){
                    Timber.d("onActivityResult - user cancelled");
                }
                if(requestCode==58 && resultCode==Activity.RESULT_OK){

                    // data.getData() is the picked contact's URI; asking it for Contacts._ID gives
                    // the aggregate contact id, which getInfoFromSingleContactFromPhone converts
                    // to a raw id.
                    Cursor cursorID = VirtualMachine.getVMExecutionContext().getContext().getContentResolver().query(data.getData(),
                            new String[]{ContactsContract.Contacts._ID},
                            null, null, null);

                    if (cursorID.moveToFirst()) {

                        String contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
                        try {
                            // Exceptions here, including the one for a contact without raw
                            // contacts, are printed and swallowed, so the page then gets no
                            // callback.
                            getInfoFromSingleContactFromPhone(usrPrefsProps,pageScope,contactID);
                        } catch (Exception e) {
                          e.printStackTrace();
                        }
                    }
                    cursorID.close();
                }
            }
        };

        Intent intentPickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Registered before startActivityForResult so the processor is in place before any result
        // can arrive; the code registered here has to match the one passed below and the one
        // processActivityResult checks.
        VirtualMachine.getVMExecutionContext().registerActivityResultProcessor(58, selectContactResultProcessor);
        // The VM's Context has to be an Activity; the cast throws ClassCastException for any other
        // Context, before the picker is started.
        Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();
        hostActivity.startActivityForResult(intentPickContact,58);

        // Success here means only that the picker was launched; the picked id arrives later
        // through the callback.
        return composeResponse(true, (String) null);
    }

}
