/*
 * Stores a contact record held in ContentValues into a database table by building SQL text and
 * running it through the virtual machine's execution context, and deletes such records by Id. The
 * KEY_ constants serve both as the ContentValues keys read from the input and as the column names
 * written in the INSERT. Each value goes into the SQL as a quoted literal after escapeSqlValue
 * doubles its single quotes. A separate shared-preferences file holds the destination path for VCF
 * files, which is read and written with synchronous commits.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import timber.log.Timber;

public class UpdateContactsDBHelper {

	/**
	 * Each name is used both as a ContentValues key and as a table column, so renaming one changes
	 * the column too.
	 */
	public static final String KEY_ID = "Id";
	public static final String KEY_GIVEN_NAME = "GivenName";
	public static final String KEY_NOTES = "NotesPlainText";
	public static final String KEY_JOB_TITLE = "JobTitle";
	public static final String KEY_DEPARTMENT = "Department";
	public static final String KEY_COMPANY_NAME = "CompanyName";
	public static final String KEY_SUR_NAME = "SurName";
	public static final String KEY_DISPLAY_NAME = "DisplayName";
	public static final String KEY_EMAIL_PERSONAL = "EmailAddress2";
	public static final String KEY_EMAIL_BUSINESS = "EmailAddress1";
	public static final String KEY_LISTLABEL = "ListLabel";
	public static final String KEY_FAX = "Fax";
	public static final String KEY_PHONE_MOBILE = "MobilePhone";
	public static final String KEY_PHONE_BUSINESS = "BusinessPhone";
	public static final String KEY_HOME_ADDRESS = "HomeAddress";
	public static final String KEY_BUSINESS_ADDRESS = "BusinessAddress";
	public static final String KEY_HOME_ADDRESS_STREET = "HomeAddressStreet";
	public static final String KEY_HOME_COUNTRY = "HomeAddressCountryOrRegion";
	public static final String KEY_HOME_CITY = "HomeAddressCity";
	public static final String KEY_HOME_STATE = "HomeAddressState";
	public static final String KEY_HOME_POSTALCODE = "HomeAddressPostalCode";
	public static final String KEY_BUSINESS_ADDRESS_STREET = "BusinessAddressStreet";
	public static final String KEY_BUSINESS_COUNTRY = "BusinessAddressCountryOrRegion";
	public static final String KEY_BUSINESS_CITY = "BusinessAddressCity";
	public static final String KEY_BUSINESS_STATE = "BusinessAddressState";
	public static final String KEY_BUSINESS_POSTALCODE = "BusinessAddressPostalCode";
	public static final String KEY_GAL = "Gal";
	
	
	/**
	 * Name of the preferences file used by all the preference methods below.
	 */
	public static final String PREF_NAME =  "contacts_preferences";
	
	/**
	 * Key under which the VCF destination path is stored.
	 */
	public static final String PREF_KEY_DESTINATION_PATH = "destinationPathForVCFFile";
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static SharedPreferences getEditRemoteFilePreferences(Context context)
	{
		// MODE_PRIVATE is the fallback below API 11; from API 11 on, MODE_MULTI_PROCESS makes the
		// file reload when another process of the app has written to it.
		int mode = Context.MODE_PRIVATE;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        mode = Context.MODE_MULTI_PROCESS;
	    }
		
		return context.getSharedPreferences(PREF_NAME, mode);
	}
	
	public static void removeSharedPreferences(Context context)
	{
		// Clears every entry in the contacts preferences file, including the VCF path; commit
		// writes synchronously.
		getEditRemoteFilePreferences(context).edit().clear().commit();
	}
	
	public static boolean setDestinationPathForVCFFiles(Context context,String str)
	{
		// Returns whether the synchronous commit succeeded.
		return getEditRemoteFilePreferences(context).edit().putString(PREF_KEY_DESTINATION_PATH, str).commit();
	}
	
	public static String getDestinationPathForVCFFiles(Context context)
	{
		// When no path has been saved, the default passed here is the key string itself, so
		// callers get "destinationPathForVCFFile" rather than null.
		return getEditRemoteFilePreferences(context).getString(PREF_KEY_DESTINATION_PATH, PREF_KEY_DESTINATION_PATH);
	}
	
	// Doubles single quotes so the value can be placed inside an SQL string literal
	private static String escapeSqlValue(String value)
	{
		return value == null ? "" : value.replace("'", "''");
	}
	
	/**
	 * With null input it only logs. When there is no VM execution context, the statement is built
	 * but not executed, and no error is raised.
	 */
	public static void insertContactsIntoDB(ContentValues mobileContactValues) throws Exception
	{
		if(mobileContactValues != null)
		{		
			StringBuilder fieldNameBuilder = new StringBuilder();
			StringBuilder fieldValueBuilder = new StringBuilder();
			// GivenName is the first column, so it has no leading comma. Every later name starts
			// with a comma, and every value except the last ends with one, which keeps the two
			// lists aligned.
			fieldNameBuilder.append(KEY_GIVEN_NAME);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(KEY_GIVEN_NAME))+"',");
			
			// The Id column is included only when the Gal value ends in "3" or "2": "G3" sends an
			// Id and "G1" does not. Gal must be present here, since endsWith is called on it
			// directly.
			if(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_GAL).endsWith("3") || mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_GAL).endsWith("2"))
			{
				fieldNameBuilder.append(",");
				fieldNameBuilder.append(KEY_ID);
				fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(KEY_ID))+"',");
			}
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_DISPLAY_NAME);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_DISPLAY_NAME))+"',");
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_SUR_NAME);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_SUR_NAME))+"',");
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_NOTES);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_NOTES))+"',");
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_EMAIL_BUSINESS);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_EMAIL_BUSINESS))+"',");
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_EMAIL_PERSONAL);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_EMAIL_PERSONAL))+"',");
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_PHONE_MOBILE);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_PHONE_MOBILE))+"',");
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_FAX);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_FAX))+"',");
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_PHONE_BUSINESS);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_PHONE_BUSINESS))+"',");
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_COMPANY_NAME);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_COMPANY_NAME))+"',");
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_DEPARTMENT);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_DEPARTMENT))+"',");
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_JOB_TITLE);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_JOB_TITLE))+"',");
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_LISTLABEL);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_LISTLABEL))+"',");
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_HOME_ADDRESS_STREET);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_HOME_ADDRESS_STREET))+"',");
			fieldNameBuilder.append(","+KEY_HOME_CITY);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(KEY_HOME_CITY))+"',");
			fieldNameBuilder.append(","+KEY_HOME_POSTALCODE);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(KEY_HOME_POSTALCODE))+"',");
			fieldNameBuilder.append(","+KEY_HOME_COUNTRY);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(KEY_HOME_COUNTRY))+"',");
			fieldNameBuilder.append(","+KEY_HOME_STATE);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(KEY_HOME_STATE))+"',");
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_HOME_ADDRESS);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_HOME_ADDRESS))+"',");
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_BUSINESS_ADDRESS_STREET);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_BUSINESS_ADDRESS_STREET))+"',");
			fieldNameBuilder.append(","+KEY_BUSINESS_CITY);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(KEY_BUSINESS_CITY))+"',");
			fieldNameBuilder.append(","+KEY_BUSINESS_POSTALCODE);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(KEY_BUSINESS_POSTALCODE))+"',");
			fieldNameBuilder.append(","+KEY_BUSINESS_COUNTRY);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(KEY_BUSINESS_COUNTRY))+"',");
			fieldNameBuilder.append(","+KEY_BUSINESS_STATE);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(KEY_BUSINESS_STATE))+"',");
			fieldNameBuilder.append(","+UpdateContactsDBHelper.KEY_BUSINESS_ADDRESS);
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_BUSINESS_ADDRESS))+"',");
			// The column is written as GAL while its value is read with the key "Gal"; as the last
			// pair, its value has no trailing comma.
			fieldNameBuilder.append(",GAL");
			fieldValueBuilder.append("'"+escapeSqlValue(mobileContactValues.getAsString(UpdateContactsDBHelper.KEY_GAL))+"'");
			
			// Each value becomes a quoted literal: a name O'Neil appears as 'O''Neil', and a
			// missing key gives ''.
			String sqlStatement = String.format("insert into D0_11499_DB61 (%s) VALUES(%s)", fieldNameBuilder.toString(),fieldValueBuilder.toString());
			if ((VirtualMachine.getVMExecutionContext() != null)) {
				// Runs the statement against the database named "DBCgo" through the VM's execution
				// context.
				VirtualMachine.getVMExecutionContext().databaseExecuteSQL("DBCgo",sqlStatement);
			}
		}
		else
		{
			Timber.d("Failed to insert contacts into db.");
		}
	}
	
	public static void deleteContactsFromDB(String Id){
		// Deletes rows whose Id matches exactly; a null Id is escaped to an empty string, so it
		// matches rows with an empty Id. Call this only while a VM execution context exists, since
		// the context is used directly.
		String sqlStatement = String.format("DELETE from D0_11499_DB61 where ([Id]='%s')", escapeSqlValue(Id));		
		VirtualMachine.getVMExecutionContext().databaseExecuteSQL("DBCgo",sqlStatement);
	}
}
