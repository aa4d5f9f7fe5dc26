/*
 * Reads a fixed English language file from the application resources directory as JSON and copies
 * its language tag, and each name/value string it lists, into the global variable pool under one
 * namespace. A single shared instance is created lazily with the global application context. A
 * missing file does nothing. A read or parse error is logged at debug level and stops loading at
 * that point, so entries already added stay in the pool.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.resources;

import android.content.Context;
import android.graphics.Bitmap;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ApplicationResources
{
	/**
	 * Language strings constants.
	 */
	private static final String LANG_ARRAY = "lang";
	private static final String LANGUAGE  = "language";
	private static final String LANGUAGE_VAR_VALUE  = "value";
	private static final String LANGUAGE_VAR_NAME  = "var";
	private static final String LANGUAGE_NAMESPACE = "LANG";
	private static final String LANGUAGE_TAG = "tag";
	private static final String LANGUAGE_CURRENT_SETTING = "CURRENT_LANGUAGE";

	/**
	 * Singleton Instance
	 */
	private static ApplicationResources _instance = null;
	/**
	 * Set once in the constructor from the global application context.
	 */
	private Context _context;

	private ApplicationResources(Context context)
	{
		this._context=context;
	}

	public static ApplicationResources getInstance()
	{
		// The instance is created on the first call and reused by every later call.
		if (_instance == null)
		{
			_instance = new ApplicationResources(GlobalApplicationContext.getGlobalApplicationContext());
		}
		return _instance;
	}

	public Bitmap getIcon()
	{
		return null;
	}
	
	public void loadStrings()
	{		
		// Only this English file is read; no other language file is chosen here.
		File file = new File(FileSystemLocations.getApplicationResourcesDirAbsolutePath(), "/lang/en.lang");
		if (file.exists())
		{
			try
			{		
				String fileContents = FileUtils.readFileToString(file);
				JSONObject jsonObject = new JSONObject(fileContents);
				
				/**
				 * {"language":
				 * 	{"tag":"en",
				 * 	 "lang":[
				 * 					{"var":"STRING0","value":"SOME TEXT"},
				 * 					...
				 * 		]
				 * }
				 * }
				 */

				if (jsonObject.has(LANGUAGE))
				{
					JSONObject language = jsonObject.getJSONObject(LANGUAGE);				
					
					// Without a tag nothing is added, not even the string entries below.
					if (language.has(LANGUAGE_TAG))
					{
						String languageTag = language.getString(LANGUAGE_TAG);
						// The tag is stored before the array is read, so a file with a tag but no
						// array still sets the current language.
						VariablesPool.getInstance().addGlobalVariable(LANGUAGE_NAMESPACE, LANGUAGE_CURRENT_SETTING, languageTag);
						if (language.has(LANG_ARRAY))
						{
							JSONArray array = language.getJSONArray(LANG_ARRAY);
							for (int i = 0 ; i < array.length() ; i++)
							{
								// A non-object element throws JSONException, which ends the loop;
								// entries before it remain in the pool.
								JSONObject languageEntry = array.getJSONObject(i);
								// Entries missing either field, or with a JSON null in it, are
								// skipped; for example {"var":"STRING1"} adds nothing.
								if (languageEntry.has(LANGUAGE_VAR_NAME) && !languageEntry.isNull(LANGUAGE_VAR_NAME))
								{
									if (languageEntry.has(LANGUAGE_VAR_VALUE) && !languageEntry.isNull(LANGUAGE_VAR_VALUE))
									{
										VariablesPool.getInstance().addGlobalVariable(LANGUAGE_NAMESPACE, languageEntry.getString(LANGUAGE_VAR_NAME), languageEntry.getString(LANGUAGE_VAR_VALUE));
									}
								}
							}
						}
					}										
				}
			}
			catch (IOException e)
			{	
				// The log text names getStrings although the method is loadStrings.
				Timber.d("ApplicationResources.getStrings():" + e.getMessage());
			}
			catch (JSONException e)
			{	
				Timber.d("ApplicationResources.getStrings():" + e.getMessage());
			}
		}
	}
}
