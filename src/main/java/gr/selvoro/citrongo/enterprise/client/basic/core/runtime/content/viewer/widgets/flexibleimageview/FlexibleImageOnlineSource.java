/*
 * Downloads remote images as Bitmaps on AsyncTask workers and delivers each one to the handlers
 * that asked for it, starting only one download per URL. The queue keys URLs without their
 * transport prefix, so a request for an image already in flight just registers its handler. The
 * worker later notifies its own handler first and then those that joined. The worker fetches by
 * plain GET or through CitronGoServicesProvider's binary retrieval. Every failure ends in
 * onImageLoadingError, not an exception. All queue access is done while synchronized on the queue,
 * because callers and finishing workers share it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.flexibleimageview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class FlexibleImageOnlineSource
{
	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static FlexibleImageOnlineSource _instance;
	
	/**
	 * Shared by downloadImage and every worker's onPostExecute; each access locks this object.
	 */
	private RemoteImageDownloadQueue _downloadQueue = new RemoteImageDownloadQueue();
	
	private FlexibleImageOnlineSource()
	{
	}

	public static FlexibleImageOnlineSource getInstance()
	{
		if (_instance == null)
		{
			_instance = new FlexibleImageOnlineSource();
		}
		return _instance;
	}
	
	public void downloadImage(String url, FlexibleImageOnlineSourceNotificationHandler handler)
	{
		synchronized(_downloadQueue)
		{
			if(_downloadQueue.contains(url))
			{
				_downloadQueue.addRecipient(url, handler);
				return;
			}
			else
				_downloadQueue.addUrl(url);
		}

		// The first caller's handler travels with the worker, not in the waiting list, so it is
		// notified directly on completion.
		RemoteImageDownloadWorker remoteImageDownloader = new RemoteImageDownloadWorker(handler);
		// The prefix picks the transport. "&http..." goes through the proprietary post and
		// "#http..." through GET, both without the leading character. Plain "http..." uses GET.
		// Only one branch can match, which matters because an AsyncTask can be executed only once.
		// Any other URL starts no worker and is reported at once as a loading error.
		if (StringUtils.startsWith(url, "&http"))
		{
			remoteImageDownloader.execute(StringUtils.substring(url, 1), RemoteImageDownloadWorker.PROPRIETARY_POST_METHOD);
		}

		else if (StringUtils.startsWith(url, "#http"))
		{
			remoteImageDownloader.execute(StringUtils.substring(url,1), RemoteImageDownloadWorker.GET_METHOD);
		}

		else if (StringUtils.startsWith(url, "http"))
		{
			remoteImageDownloader.execute(url, RemoteImageDownloadWorker.GET_METHOD);
		}
		else
		{
			// For an unsupported URL, the entry just added is removed here. Any handlers that
			// joined it get an error, then the caller does too.
			synchronized(_downloadQueue)
			{
				_downloadQueue.notifyAllAwaiting(url, null);
			}
			if (handler != null)
				handler.onImageLoadingError();
		}
	}
	
	private class RemoteImageDownloadQueue
	{
		/**
		 * Keys are prefix-free URLs. Each list holds only handlers that joined after the download
		 * started, so an empty list means a single requester.
		 */
		private HashMap<String, ArrayList<FlexibleImageOnlineSourceNotificationHandler>> _waitingList = new HashMap<String, ArrayList<FlexibleImageOnlineSourceNotificationHandler>>();
		
		public RemoteImageDownloadQueue()
		{
		}
		
		public void addUrl(String url)
		{
			if(url != null)
			{
				String downloadURL = this.extractUrl(url);
				if(!_waitingList.containsKey(downloadURL))
					_waitingList.put(downloadURL, new ArrayList<FlexibleImageOnlineSource.FlexibleImageOnlineSourceNotificationHandler>());
			}
		}
		
		public void removeUrl(String url)
		{
			if(url != null)
			{
				if(this.contains(url))
				{
					String downloadURL = this.extractUrl(url);
					_waitingList.remove(downloadURL);
				}
			}
		}
		
		public boolean contains(String url)
		{
			String downloadURL = this.extractUrl(url);
			return _waitingList.containsKey(downloadURL);
		}
		
		public boolean moreInstancesAwaiting(String url)
		{
			String downloadURL = this.extractUrl(url);
			if(this.contains(downloadURL))
			{
				ArrayList<FlexibleImageOnlineSourceNotificationHandler> waitingInstances = _waitingList.get(downloadURL);
				if(waitingInstances.size() > 0)
					return true;
			}
			
			return false;
		}
		
		public void notifyAllAwaiting(String url, Bitmap result)
		{
			String downloadURL = this.extractUrl(url);
			if(this.contains(url))
			{
				ArrayList<FlexibleImageOnlineSourceNotificationHandler> waitingInstances = _waitingList.get(downloadURL);
				for(FlexibleImageOnlineSourceNotificationHandler handler : waitingInstances)
				{
					if(handler != null)
					{
						if(result != null)
							handler.onImageAvailable(result);
						else
							handler.onImageLoadingError();
					}
				}
				
				_waitingList.remove(downloadURL);
			}
		}
		
		public void addRecipient(String url, FlexibleImageOnlineSourceNotificationHandler handler)
		{
			if(handler != null)
			{
				String downloadURL = this.extractUrl(url);
				if(!_waitingList.containsKey(downloadURL))
					_waitingList.put(downloadURL, new ArrayList<FlexibleImageOnlineSource.FlexibleImageOnlineSourceNotificationHandler>());
				
				_waitingList.get(downloadURL).add(handler);
			}
		}
		
		private String extractUrl(String url)
		{
			if (StringUtils.startsWith(url, "&http"))
				return StringUtils.substring(url, 1);
			else if(StringUtils.startsWith(url, "#http"))
				return StringUtils.substring(url, 1);
			else
				return url;
		}
	}
	
	private class RemoteImageDownloadWorker extends AsyncTask<String, Integer, Bitmap>
	{
		public static final String PROPRIETARY_POST_METHOD = "custom_post";
		public static final String GET_METHOD = "normal_get";
		private FlexibleImageOnlineSourceNotificationHandler _handler;
		private String _url;

		public RemoteImageDownloadWorker(FlexibleImageOnlineSourceNotificationHandler handler)
		{
			this._handler = handler;
		}

		protected Bitmap doInBackground(String... params)
		{
			Bitmap bitmap = null;

			String imageUrl = params[0];
			String method = params[1];
			
			// params are the URL and the transport name. For a null URL or an unknown method
			// nothing is fetched, and the result is null.
			if((imageUrl != null) && ((method.equalsIgnoreCase(GET_METHOD) || (method.equalsIgnoreCase(PROPRIETARY_POST_METHOD)))))
			{
				_url = imageUrl;
				// Any exception from either transport is swallowed, so the bitmap stays null and
				// the handlers get onImageLoadingError.
				try
				{
					if (method.equalsIgnoreCase(PROPRIETARY_POST_METHOD))
					{
						bitmap = getImageThroughPost(imageUrl);
					}
					else if(method.equalsIgnoreCase(GET_METHOD))
					{
						bitmap = getImageThroughGet(imageUrl);
					}
				}
				catch (Exception ex)
				{
					// TODO: Fill in a proper way to handle failure
				}
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			// AsyncTask runs this on the UI thread, so handlers are called there: the first
			// requester first, then those that joined.
			if(this._handler != null)
			{
				if(result != null)
					this._handler.onImageAvailable(result);
				else
					this._handler.onImageLoadingError();
			}
			
			synchronized(_downloadQueue)
			{
				// Both branches drop the entry, so a later request for the same URL starts a fresh
				// download instead of waiting forever.
				if(_downloadQueue.moreInstancesAwaiting(_url))
				{
					_downloadQueue.notifyAllAwaiting(_url, result);
				}
				else
					_downloadQueue.removeUrl(_url);
			}
		}

		/**
		 * Returns null for a malformed URL, an I/O error, or data BitmapFactory cannot decode. The
		 * stream is closed and any HTTP connection disconnected on every path.
		 */
		private Bitmap getImageThroughGet(String imageUrl)
		{

			try
			{
				URL url = new URL(imageUrl);
				URLConnection connection = url.openConnection();
				InputStream is = null;
				try
				{
					is = connection.getInputStream();
					return BitmapFactory.decodeStream(is);
				}
				finally
				{
					IOUtils.closeQuietly(is);
					if (connection instanceof HttpURLConnection)
						((HttpURLConnection) connection).disconnect();
				}
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return null;
		}

		private Bitmap getImageThroughPost(String imageUrl)
		{
			Bitmap bmp = null;
			InputStream isRaw = CitronGoServicesProvider.getInstance().retrieveBinaryData(imageUrl);
			// A null stream means nothing was retrieved and null is returned. Decoding happens
			// before close, and a failing close discards the decoded bitmap.
			if (isRaw != null)
			{
				bmp = BitmapFactory.decodeStream(isRaw);
				try
				{
					isRaw.close();
				}
				catch (IOException e)
				{
					return null;
				}
				
				// Logs the decoded size and density only when web-service request logging is
				// enabled in CompilationConfiguration.
				if(CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
					Timber.d("--getImageThroughPost response info: bmp is null ? " + (bmp != null ? "no" : "yes") + ", bmp width:" + (bmp == null ? "n/a" : String.valueOf(bmp.getWidth())) + "px , height :" + (bmp == null ? "n/a" : String.valueOf(bmp.getHeight())) + "px , density :" + (bmp == null ? "n/a" : String.valueOf(bmp.getDensity())));
			}

			return bmp;
		}
	}

	/**
	 * A handler interface to be used through downloadImage function
	 * for dealing with the result of the async image downloading task
	 * 
	 */
	public interface FlexibleImageOnlineSourceNotificationHandler
	{
		void onImageAvailable(Bitmap bitmap);
		void onImageLoadingError();
	}
}
