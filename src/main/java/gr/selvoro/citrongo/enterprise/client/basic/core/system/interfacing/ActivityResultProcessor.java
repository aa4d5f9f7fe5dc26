package gr.selvoro.citrongo.enterprise.client.basic.core.system.interfacing;

import android.content.Intent;

/**
 * A common interface for all internal plugins that need to process the extras
 * passed upon their completion. Plugins derive from this interface and then the
 * respective implementation is invoked when the respective activities are
 * dismissed.
 */
public interface ActivityResultProcessor {
	/**
	 * Implementations receive the request code, result code and result intent of the dismissed
	 * activity.
	 */
	public void processActivityResult(int requestCode, int resultCode, Intent resultIntent);
}
