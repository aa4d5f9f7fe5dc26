/*
 * Runs IrisParser over the IRIS text passed to execute on a background thread, then reports to an
 * IrisParseEventHandler on the UI thread. Any exception from parsing becomes onIrisParseError with
 * ParseError; this class never sends ContentError.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.iris;

import android.app.Activity;
import android.os.AsyncTask;

public class IrisParseWorker extends AsyncTask<String, Integer, Boolean> {

	IrisParseEventHandler _handler;
	Activity _activity;

	// constructor
	public IrisParseWorker(Activity activity, IrisParseEventHandler handler) {
		super();
		_activity = activity;
		_handler = handler;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		Boolean result;

		try {

			IrisParser parser = new IrisParser(_activity);
			parser.parse(params[0]);

			result = true;

		} catch (Exception ex) {

			result = false;
			ex.printStackTrace();

		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		if (result)
			_handler.onIrisParseCompleted();
		else
			_handler.onIrisParseError(IrisParseEventHandler.IrisParseError.ParseError);
	}
}
