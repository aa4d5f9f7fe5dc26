/*
 * Wraps a SharedPreferences store so that each value is held as encrypted text under a hash of its
 * key, using HashingUtilities and FileProtector. Every getter first checks the plain key. If a
 * plain entry exists, its value is read, written back through this class's Editor and committed.
 * That Editor removes the plain key and writes the hashed, encrypted entry, so a value moves to
 * the new form on its first read. Otherwise the getter reads the hashed entry, decrypts it and
 * parses it to the requested type. Changes made through an Editor reach the store only on commit
 * or apply.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;

import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
	 * Extension of the classic SharedPreferences class in the sense that
	 * keys are hashed and data are retrieved encrypted.
	 */
public class EncryptedSharedPreferences implements SharedPreferences
{
		protected static final String UTF8               = "utf-8";
		/**
		 * Backing store; it may hold both plain-key entries not yet migrated and hashed, encrypted
		 * entries.
		 */
		protected SharedPreferences   _delegate = null;
		protected Context             _context  = null;

		 public EncryptedSharedPreferences(Context context,
			SharedPreferences delegate)
		{
			_delegate = delegate;
			_context = context;
		}

		@Override
		public boolean contains(String key)
		{
			// Both the hashed key and a plain entry that no getter has migrated yet are checked.
			return _delegate.contains(HashingUtilities.hashString(key)) || _delegate.contains(key);
		}

		/**
		 * Each call makes a new Editor with its own delegate editor, so changes from separate
		 * editors are committed separately.
		 */
		@Override
		public Editor edit()
		{
			return new Editor();
		}

		@Override
		public Map<String, ?> getAll()
		{
			throw new NullPointerException("gatall not supported");
		}

		@Override
		public boolean getBoolean(String key, boolean defValue)
		{
			boolean value = defValue;
			
			// Example: a plain "sound"=true is read, then putBoolean queues removal of "sound" and
			// writes the hash of "sound" with the encrypted text of "true". The next call then
			// takes the hashed branch.
			if(_delegate.contains(key)) {
				value = _delegate.getBoolean(key, defValue);
				Editor settingsEditor = edit();
				settingsEditor.putBoolean(key, value);
				settingsEditor.commit();
			}
			else {
				String dbString = _delegate.getString(HashingUtilities.hashString(key), null);
				if (dbString != null)
				{
					// parseBoolean gives true only for "true" with case ignored; any other
					// decrypted text, null included, yields false rather than defValue.
					value = Boolean.parseBoolean(FileProtector.decryptStringValue(dbString));
				}
			}

			return value;
		}

		@Override
		public float getFloat(String key, float defValue)
		{			
			float value = defValue;
			if(_delegate.contains(key)) {
				value = _delegate.getFloat(key, defValue);
				Editor settingsEditor = edit();
				settingsEditor.putFloat(key, value);
				settingsEditor.commit();
			}
			else {
				String dbString = _delegate.getString(HashingUtilities.hashString(key), null);
				if (dbString != null)
				{
					// A null or non-numeric decrypted value throws from parseFloat; nothing here
					// catches it.
					value = Float.parseFloat(FileProtector.decryptStringValue(dbString));
				}
			}

			return value;
		}

		@Override
		public int getInt(String key, int defValue)
		{
			int value = defValue;
			
			if(_delegate.contains(key))	{
				value = _delegate.getInt(key, defValue);
				Editor settingsEditor = edit();
				settingsEditor.putInt(key, value);
				settingsEditor.commit(); //Migrate to the new version of storage, using hash and encryption
			}
			else {
				String hashedKey=HashingUtilities.hashString(key);
				String dbString = null;
				// If hashing returns null, no lookup is made and defValue is kept.
				if (hashedKey != null) {
					dbString =_delegate.getString(hashedKey,null);
				}
				
				if(dbString != null)
				{
					String decValue =FileProtector.decryptStringValue(dbString);
					// Empty text or the literal "null" keeps defValue; other non-numeric text
					// makes parseInt throw NumberFormatException.
					if(!TextUtils.isEmpty(decValue) && !TextUtils.equals(decValue, "null"))
						value = Integer.parseInt(decValue);
				}	
			}

			return value;
		}

		@Override
		public long getLong(String key, long defValue)
		{
			long value = defValue;
			try
			{
				if(_delegate.contains(key)) 
				{
					value = _delegate.getLong(key, defValue);
					Editor settingsEditor = edit();
					settingsEditor.putLong(key, value);
					settingsEditor.commit();
					//Migrate to the new version of storage, using hash
					//and encryption
				}				
				else 
				{
					String dbString = _delegate.getString(HashingUtilities.hashString(key), null);
					if (dbString != null)
					{
						value = Long.parseLong(FileProtector.decryptStringValue(dbString));
					}
				}				
			}
			catch (Exception ex)
			{
				// Any failure, including an unparsable decrypted value, is caught and yields defValue.
				if(CompilationConfiguration.isLoggingEnabled())
				{
					ex.printStackTrace();
				}
				value = defValue;
			}

			return value;
		}

		@Override
		public String getString(String key, String defValue)
		{
			String value = defValue;
			
			if(_delegate.contains(key)) {
				// The plain-key value is passed through decryption before it is rewritten under
				// the hashed key.
				String dbString = _delegate.getString(key, defValue);
				if (dbString != null)
				{
					value = FileProtector.decryptStringValue(dbString);
				}
				Editor settingsEditor = edit();
				settingsEditor.putString(key, value);
				settingsEditor.commit();
			}
			else {
				String dbString = _delegate.getString(HashingUtilities.hashString(key), null);
				if (dbString != null)
				{
					value = FileProtector.decryptStringValue(dbString);
				}
			}

			return value;
		}

		/**
		 * Inner class that reads the outer delegate to see whether a plain entry exists for a key.
		 */
		public class Editor implements SharedPreferences.Editor {
			protected SharedPreferences.Editor _editorDelegate;

			public Editor()
			{
				_editorDelegate = _delegate.edit();
			}

			@Override
			public Editor putString(String key, String value)
			{
				// The check reads the committed store at put time. The removal and the hashed
				// write go into the same delegate editor, so one commit applies both.
				if(_delegate.contains(key)) {
					_editorDelegate.remove(key);
				}
				_editorDelegate.putString(HashingUtilities.hashString(key),FileProtector.encryptStringValue(value));
				return this;
			}

			@Override
			public Editor putInt(String key, int value)
			{
				if(_delegate.contains(key)) {
					_editorDelegate.remove(key);
				}
				String hashedValue = FileProtector.encryptStringValue(String.valueOf(value));
				
				// If encryption returns null, only a debug line is logged and no hashed entry is
				// queued; the plain-key removal above is still queued.
				if (hashedValue == null){
					Timber.d("Invalid string encryption");
					
				}else{
					_editorDelegate.putString(HashingUtilities.hashString(key), hashedValue);
				}
				return this;
			}

			@Override
			public Editor putLong(String key, long value)
			{
				if(_delegate.contains(key)) {
					_editorDelegate.remove(key);
				}
				
				String hashedValue = FileProtector.encryptStringValue(String.valueOf(value));
				
				if (hashedValue == null){
					Timber.d("Invalid string encryption");
					
				}else{
					_editorDelegate.putString(HashingUtilities.hashString(key), hashedValue);
				}
				
				return this;
			}

			@Override
			public Editor putFloat(String key, float value)
			{
				if(_delegate.contains(key)) {
					_editorDelegate.remove(key);
				}
				// Unlike putInt and putLong, the encrypted result is passed on with no null check.
				_editorDelegate.putString(HashingUtilities.hashString(key),
						FileProtector.encryptStringValue(String.valueOf(value)));
				return this;
			}

			@Override
			public Editor putBoolean(String key, boolean value)
			{
				if(_delegate.contains(key)) {
					_editorDelegate.remove(key);
				}
				_editorDelegate.putString(HashingUtilities.hashString(key),
						FileProtector.encryptStringValue(String.valueOf(value)));
				return this;
			}

			@Override
			public Editor clear()
			{
				// Clears the whole backing store, plain and hashed entries alike.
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
				// Both the hashed entry and a plain entry not yet migrated are removed.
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
		public void registerOnSharedPreferenceChangeListener(
				OnSharedPreferenceChangeListener listener) {
			// Listeners are registered on the backing store, so they receive its keys, which are
			// the hashed forms for encrypted entries.
			_delegate.registerOnSharedPreferenceChangeListener(listener);
		}

		@Override
		public void unregisterOnSharedPreferenceChangeListener(
				OnSharedPreferenceChangeListener listener) {
			_delegate.unregisterOnSharedPreferenceChangeListener(listener);
		}

		@Override
		public Set<String> getStringSet(String key, Set<String> defValues) {
			return null;
		}
	}
