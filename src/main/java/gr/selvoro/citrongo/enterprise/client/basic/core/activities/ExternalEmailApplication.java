package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EmailApplicationChooser;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class ExternalEmailApplication extends BaseSherlockFragmentActivity {

	/**
	 * Request code for the external email app.
	 */
	public static final int REQUEST_CODE_FILE = 24313;
	
	/**
	 * Request code for the address field.
	 */
	public static final int REQUEST_CODE_TO = 25313;
	
	/**
	 * Key extra to pass file name as string as {@link ExternalEmailApplication} extra to send attachments to the
	 * outside email apps.
	 */
	public static final String FILENAME = "filename";
	/**
	 * Key extra to pass file path as string as {@link ExternalEmailApplication} extra to send attachments to the
	 * outside email apps.
	 */
	public static final String FILEPATH = "filepath";
	/**
	 * Key extra to pass the recipient address as string as {@link ExternalEmailApplication} extra to the
	 * outside email apps.
	 */
	public static final String TO = "to";
	
	private File attachmentCopy;
	
	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// When a recipient is given, only an address is passed to the chooser and FILEPATH and
			// FILENAME are ignored. Otherwise FILEPATH must be present.
			String to = getIntent().getStringExtra(TO);
			if(to != null)
			{
				EmailApplicationChooser.getEmailChooser(
						this, to);
			}else
			{
				File originalFile = new File(getIntent().getStringExtra(FILEPATH));
				
				attachmentCopy = resolveInCacheDir(GlobalApplicationContext.getGlobalApplicationContext().getExternalCacheDir(), getIntent().getStringExtra(FILENAME));
				// The chooser receives the URI of a copy in the external cache, never the original
				// file.
				FileSystemOperations.copyFile(originalFile, attachmentCopy, FileSystemOperations.MODE_DECRYPT);
				
				EmailApplicationChooser.getEmailChooser(
						this, Uri.fromFile(attachmentCopy));
				
			}
		}catch(Exception e)
		{
			// Failures are logged and this activity finishes itself here.
			Timber.d(e, "ExternalEmailApplication");
			finish();
		}
	}
	
	/**
	 * Resolves the given file name inside the cache folder, rejecting names that lead outside of it.
	 */
	private static File resolveInCacheDir(File cacheDir, String fileName) throws IOException {
		// Canonical paths resolve ".." and links, so a name such as "../x.pdf" ends outside the
		// cache folder and throws. The trailing separator stops a sibling folder like "cache2"
		// from passing the prefix check for "cache". A null folder falls back to the current
		// directory.
		File target = new File(cacheDir, fileName);
		String basePath = (cacheDir != null ? cacheDir : new File("")).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Attachment name outside of the cache folder: " + fileName);
		}
		return target;
	}
	
	/** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// The temporary copy is removed only for REQUEST_CODE_FILE. Any result finishes the
		// activity.
		if(requestCode == REQUEST_CODE_FILE)
		{
			// remove the temporary copy of the attachment
			attachmentCopy.delete();
		}
		this.finish();
    }
}
