/*
 * Wraps a SharedPreferences store and stores every value under a hash of its key. Strings, longs
 * and floats are written as encrypted text, while ints and booleans are written natively and
 * unencrypted. Only getFloat and getLong look for a plain-key entry first; when one is found they
 * read it and rewrite it through the Editor under the hashed key. The other getters and contains
 * look at the hashed key only. Editor changes reach the store on commit or apply.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.settings;

import android.content.SharedPreferences;

import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;

import java.util.Map;
import java.util.Set;

/**
	 * @see EncryptedSharedPreferences
	 */
	public class SettingsSharedPreferences implements SharedPreferences
	{
		protected SharedPreferences delegate;

		/**
		 * Constructs a SettingsSharedPreferences which uses the passed
		 * {@link SharedPreferences} object as actual storage of the
		 * preferences.
		 * @param delegate
		 */
		public SettingsSharedPreferences(SharedPreferences delegate)
		{
			this.delegate = delegate;
		}

		public boolean contains(String key)
		{
			// A plain-key entry that has not been rewritten is not reported here.
			return delegate.contains(HashingUtilities.hashString(key));
		}

		public Editor edit()
		{
			return new Editor();
		}

		public Map<String, ?> getAll()
		{
			throw new NullPointerException("getall not supported");
		}

		public boolean getBoolean(String key, boolean defValue)
		{
			// Read natively because putBoolean writes a native boolean under the hashed key.
			return delegate.getBoolean(HashingUtilities.hashString(key), defValue);
		}

		public float getFloat(String key, float defValue)
		{
			float value = defValue;
			// This Editor's putFloat does not remove the plain key. The plain entry therefore
			// stays, and each later call takes this branch again and rewrites the hashed entry.
			if(delegate.contains(key)) 
			{
				value = delegate.getFloat(key, defValue);
				Editor settingsEditor = edit();
				settingsEditor.putFloat(key, value);
				settingsEditor.commit();
			}				
			else 
			{
				String dbString = delegate.getString(HashingUtilities.hashString(key), null);
				if (dbString != null)
				{
					// Parse failures on the decrypted text propagate to the caller.
					value = Float.parseFloat(FileProtector.decryptStringValue(dbString));
				}	
			}	
			return value;
		}

		public int getInt(String key, int defValue)
		{
			// Read natively to match putInt, which writes an unencrypted int under the hashed key.
			return delegate.getInt(HashingUtilities.hashString(key), defValue);
		}

		public long getLong(String key, long defValue)
		{
			long value = defValue;

			// Same migration as getFloat; the plain entry is left in place by putLong.
			if(delegate.contains(key)) 
			{
				value = delegate.getLong(key, defValue);
				Editor settingsEditor = edit();
				settingsEditor.putLong(key, value);
				settingsEditor.commit();
			}				
			else 
			{
				String dbString = delegate.getString(HashingUtilities.hashString(key), null);
				if (dbString != null)
				{
					value = Long.parseLong(FileProtector.decryptStringValue(dbString));
				}	
			}				
			return value;
		}

		public String getString(String key, String defValue)
		{
			String value = defValue;
			// No plain-key fallback: a string stored under its plain key yields defValue.
			String dbString = delegate.getString(HashingUtilities.hashString(key), null);
			if (dbString != null)
			{
				value = FileProtector.decryptStringValue(dbString);
			}
			return value;
		}

		public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
		{
			delegate.registerOnSharedPreferenceChangeListener(listener);
		}

		public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
		{
			delegate.unregisterOnSharedPreferenceChangeListener(listener);
		}

		public class Editor implements SharedPreferences.Editor
		{
			protected SharedPreferences.Editor _editorDelegate;

			/**
			 * Default constructor which initializes it's internal
			 * {@link SharedPreferences.Editor} with the internal
			 * {@link SettingsSharedPreferences} delegate.
			 */
			public Editor()
			{
				// Each Editor holds its own delegate editor, taken when it is constructed.
				_editorDelegate = delegate.edit();
			}

			@Override
			public Editor putString(String key, String value)
			{
				// Strings, longs and floats are stored as encrypted text; the getters read them so.
				_editorDelegate.putString(HashingUtilities.hashString(key),FileProtector.encryptStringValue(value));
				return this;
			}

			@Override
			public Editor putInt(String key, int value)
			{
				// Ints and booleans are stored natively without encryption, so the matching
				// getters must read them natively.
				_editorDelegate.putInt(HashingUtilities.hashString(key), value);
				return this;
			}

			@Override
			public Editor putLong(String key, long value)
			{
				_editorDelegate.putString(HashingUtilities.hashString(key), FileProtector.encryptStringValue(String.valueOf(value)));
				return this;
			}

			@Override
			public Editor putFloat(String key, float value)
			{
				_editorDelegate.putString(HashingUtilities.hashString(key), FileProtector.encryptStringValue(String.valueOf(value)));
				return this;
			}

			@Override
			public Editor putBoolean(String key, boolean value)
			{
				_editorDelegate.putBoolean(HashingUtilities.hashString(key), value);
				return this;
			}

			@Override
			public Editor clear()
			{
				// Clears the whole backing store, including any plain-key entries.
				_editorDelegate.clear();
				return this;
			}

			@Override
			public boolean commit()
			{
				return _editorDelegate.commit();
			}

			@Override
			public Editor remove(String key)
			{
				// The hashed key and any legacy plain-key entry are removed.
				_editorDelegate.remove(HashingUtilities.hashString(key));
				_editorDelegate.remove(key);
				return this;
			}

			@Override
			public void apply() {
				_editorDelegate.apply();
			}

			@Override
			public android.content.SharedPreferences.Editor putStringSet(String key, Set<String> values) {
				return null;
			}
		}

		@Override
		public Set<String> getStringSet(String key, Set<String> defValues) {
			return null;
		}
	}
