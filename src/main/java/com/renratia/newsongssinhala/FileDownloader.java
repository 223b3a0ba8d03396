/*
 * Downloads one URL at a time to a file or directory on the IntentService worker thread. It
 * reports over LocalBroadcastManager with DOWNLOADING and PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED, and each broadcast carries the request intent's extras. Cancel intents are matched on
 * the main thread in onStartCommand against sourceUri and timestamp, which the worker sets for the
 * current job. The cancel sets the volatile flags on this service and on its ProgressReporter, so
 * the worker can see it.
 */
package com.renratia.newsongssinhala;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
	 * thread, hence volatile.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/** Set once onStartCommand has broadcast CANCELLED, so the job does not broadcast it again. */
	private volatile boolean cancelSent;
	
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each job in downloadFile; onStartCommand and onDestroy set its cancelled flag
	 * so that onProgress starts returning true.
	 */
	ProgressReporter progressReporter;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (action != null && action.equals(ACTION_CANCEL)) {
    			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			long extraTS = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

    			boolean tsOK = true;
    			// A zero on either side skips the check. With a running job stamped 2000 and a
    			// cancel stamped 1500, tsOK is false and the cancel is ignored.
    			if (extraTS != 0 && timestamp != 0 && extraTS < timestamp) {
    				// intent is older than currently executing job
    				tsOK = false;
    			}
    			
    			// A cancel with no FROM_URI stops whatever is running. An empty string never
    			// matches. Any other value must equal sourceUri and pass the timestamp check.
    			if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && tsOK)) {
    				cancelled = true;
    				if (progressReporter != null) {
    					progressReporter.cancelled = true;
    				}
    				sendCancelled(this.sourceUri, intent);
    				cancelSent = true;
    				this.stopSelf();
    			}
    		}
    	}
        // Every intent, cancel included, still reaches super, which queues it for onHandleIntent;
        // there a cancel is skipped, so it neither replaces sourceUri nor counts as a job.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Request extras; every broadcast copies the request's extras and then overwrites FROM_URI,
	 * and TO_PATH where it is set.
	 */
	public static final String EXTRA_FROM_URI  = "com.renratia.newsongssinhala.extra.FROM_URI";
	public static final String EXTRA_TO_PATH   = "com.renratia.newsongssinhala.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.renratia.newsongssinhala.extra.OVERWRITE";
	public static final String EXTRA_ACCEPT_HEADER = "com.renratia.newsongssinhala.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.renratia.newsongssinhala.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_TIMESTAMP = "com.renratia.newsongssinhala.extra.TIMESTAMP";

	public static final String ACTION_CANCEL   = "com.renratia.newsongssinhala.FileDownloader.action.CANCEL";

	public static final String ACTION_PROGRESS    = "com.renratia.newsongssinhala.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_DOWNLOADING = "com.renratia.newsongssinhala.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED  = "com.renratia.newsongssinhala.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_ERROR       = "com.renratia.newsongssinhala.FileDownloader.broadcast.ERROR";
	public static final String ACTION_CANCELLED   = "com.renratia.newsongssinhala.FileDownloader.broadcast.CANCELLED";

	public static final String EXTRA_ERROR_MESSAGE   = "com.renratia.newsongssinhala.extra.ERROR_MESSAGE";
	/** Values are returned as longs */
	public static final String EXTRA_PROGRESS_BYTES = "com.renratia.newsongssinhala.extra.PROGRESS_BYTES";
	/** Value is returned as a long */
	public static final String EXTRA_TOTAL_BYTES = "com.renratia.newsongssinhala.extra.TOTAL_BYTES";
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancels were already handled in onStartCommand, so here they are skipped.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		this.sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String path = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// A missing OVERWRITE extra means an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// The ERROR broadcast may carry a null FROM_URI when the source extra is absent.
		if (this.sourceUri == null || path == null) {
			// report an error and return without doing anything
			sendError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		File outputFile = downloadFile(this.sourceUri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before the result, so a cancelled job reports CANCELLED even if a file was
		// returned, once: here, unless onStartCommand already did.
		if (cancelled) {
			if (!cancelSent) {
				sendCancelled(this.sourceUri, intent);
			}
		} else if (outputFile != null) {
			String fromUri = this.sourceUri;
			String toPath = outputFile.getAbsolutePath();
			
			Intent broadcast = new Intent();
			broadcast.setAction(FileDownloader.ACTION_DOWNLOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
				broadcast.putExtras(intent.getExtras());
			broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
			broadcast.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
			broadcastManager.sendBroadcast(broadcast);			
		}
	}
	
	// * Caller must pass in a valid (non-null) and accessible file path.
	// * Returns null if the download failed.
	private File downloadFile(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent extras) {
		File outputFile = null;
		
		if (fromUrl != null && toPath != null) {
			outputFile = new File(toPath);
			
			// For a directory, the file name is guessed from the URL, so a URL ending in /song.mp3
			// writes song.mp3 inside it.
			if (outputFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUrl, null, null);
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				outputFile = new File(outputFile, filename);
			}
			
			// An existing file with overwrite off is returned without any download or DOWNLOADING
			// broadcast; onHandleIntent then reports it as DOWNLOADED.
			if (!overwrite && outputFile.exists()) {
				return outputFile;
			}
			
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// The lock is not reference counted, so the single release in finally frees it however
			// many acquires ran.
			WifiManager.WifiLock wl = wm == null ? null : wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wl != null) {
					wl.setReferenceCounted(false);
					try {
						wl.acquire();
					} catch (UnsupportedOperationException e) {
						// we just won't hold a WifiLock if we get this exception
						e.printStackTrace();
					}
				}
				
				String localPath = outputFile.getAbsolutePath();
				
				// broadcast that download is beginning
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_DOWNLOADING);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (extras != null)
					broadcast.putExtras(extras.getExtras());
				broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUrl);
				broadcast.putExtra(FileDownloader.EXTRA_TO_PATH, localPath);
				broadcastManager.sendBroadcast(broadcast);

				// new Intent(extras) copies the request so that progress broadcasts carry its
				// extras.
				progressReporter = new ProgressReporter(fromUrl, new Intent(extras));

				if (fromUrl == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
	            HttpURLConnection connection = HttpUtils.openConnection(fromUrl, acceptHeader, null,
	            		30000, 60000);
	            
	            if (connection != null) {
		            // A content type from the unacceptable list becomes a FileNotFoundException,
		            // which the IOException catch turns into an ERROR broadcast and a null result.
		            if (unacceptableMimeTypes != null && HttpUtils.hasContentType(connection, unacceptableMimeTypes)) {
		            	connection.disconnect();
		            	throw new FileNotFoundException("Unacceptable content-type.");
		            } else {
		            	HttpUtils.download(connection, outputFile, progressReporter);
		            }
	            }
			} catch (IOException e) {
				e.printStackTrace();
				sendError(fromUrl, e.getMessage(), extras);
				outputFile = null;
			} finally {
				// Runs on every path out of the try, so the Wi-Fi lock is released after success,
				// error and exceptions alike.
				if (wl != null && wl.isHeld()) {
					wl.release();
				}
			}
		}
		
		return outputFile;
	}
	
	private void sendCancelled(String fromUri, Intent extras) {
		Intent broadcast	= new Intent();
		broadcast.setAction(ACTION_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (extras != null)
			broadcast.putExtras(extras.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void sendError(String fromUri, String errorMessage, Intent extras) {
		Intent broadcast	= new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (extras != null)
			broadcast.putExtras(extras.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Progress callback for HttpUtils.download; each onProgress call broadcasts PROGRESS with the
	 * total length set earlier, and returns the cancelled flag.
	 */
	final class ProgressReporter implements HttpUtils.ProgressListener {
		private String sourceUri;
		private Intent extraIntent;
		private long totalBytes;
		volatile boolean cancelled;
		
		ProgressReporter(String fromUri, Intent extras) {
			sourceUri = fromUri;
			extraIntent = extras;
		}
		
		@Override
		public final int getUpdateInterval() {
			// not more frequently than every 5% or 2MB whichever is more
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}
		
		@Override
		public final void setTotalLength(long totalLength) {
			totalBytes = totalLength;
		}
		
		@Override
		public final boolean onProgress(long currentLength) {
			// Once cancelled, no further PROGRESS broadcasts are sent.
			if (!cancelled) {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PROGRESS);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (extraIntent != null)
					broadcast.putExtras(extraIntent.getExtras());
				broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, sourceUri);
				broadcast.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, currentLength);
				broadcast.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(broadcast);
			}
			return cancelled;
		}
	}
}
