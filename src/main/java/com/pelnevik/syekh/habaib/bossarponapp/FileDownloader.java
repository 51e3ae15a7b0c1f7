/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * to local receivers. onHandleIntent reads the request extras, and downloadFile holds a Wi-Fi lock
 * while FileFetcher writes the file. ProgressReporter turns the fetcher's callbacks into PROGRESS
 * broadcasts. Cancel requests are handled in onStartCommand on the main thread while a download
 * may still be running, so they only set volatile flags that the worker checks. Every broadcast
 * carries the request's extras plus FROM_URI, so a receiver can match it to the request it sent.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Manager for broadcasts.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Progress listener of the active download.
	 */
	ProgressReporter progressReporter;

	/**
	 * If {@code true}, the active download has been cancelled, or service has been stopped.
	 */
	private volatile boolean cancelled;

	/**
	 * The timestamp of the last received request.
	 */
	private volatile long timestamp;

	/**
	 * The source URI of the active download.
	 */
	private volatile String fromUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Downloads file from the source URI to the destination path. If the destination is a directory, the file
	 * name is guessed from the path.
	 * <p>
	 * Returns the destination file, the existing file if it exists and {@code overwrite} is {@code false},
	 * or {@code null} if a parameter is missing or the download failed.
	 * @throws IllegalArgumentException if no file name can be determined
	 */
	private File downloadFile(String fromUri, String suggestedFileName,
	                          String acceptHeader, Collection<String>unacceptableMimeTypes, boolean overwrite,
	                          Intent originalIntent) {
		// onHandleIntent already rejects these two values with an ERROR broadcast, so here a
		// missing value just yields null.
		if (fromUri == null || suggestedFileName == null) {
			return null;
		}

		File destination = new File(suggestedFileName);

		// For a directory, the name is guessed from the suggested path string itself, not from
		// fromUri, and the file is placed inside that directory.
		if (destination.isDirectory()) {
			String fileName = URLUtil.guessFileName(suggestedFileName, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			destination = new File(destination, fileName);
		}

		// If file already exists and we're not trying to overwrite, just return the existing file
		if (!overwrite && destination.exists()) {
			return destination;
		}

		WifiManager.WifiLock lock =  ((WifiManager)getApplicationContext().
			getSystemService(Context.WIFI_SERVICE)).
			createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			if (lock != null) {
				// The lock is not reference-counted, so the single release in finally frees it.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException ignore) {
					ignore.printStackTrace();
				}
			}

			String toUri = destination.getAbsolutePath();

			Intent intent = new Intent();
			intent.setAction("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The request's extras are copied first, so the FROM_URI and TO_PATH put afterwards
			// replace any keys of the same name.
			if (originalIntent != null) {
				intent.putExtras(originalIntent.getExtras());
			}

			intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI", fromUri);
			intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TO_PATH", toUri);
			broadcastManager.sendBroadcast(intent);

			// The reporter gets its own copy of the request intent. It is kept in a field so that
			// onStartCommand and onDestroy can set its stopped flag from another thread.
			progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
			FileFetcher.fetch(fromUri, destination, acceptHeader, unacceptableMimeTypes, progressReporter);

			// onHandleIntent checks cancelled before treating this non-null result as downloaded.
			return destination;
		} catch (IOException e) {
			e.printStackTrace();

			String message = e.getMessage();

			broadcastError(fromUri, message, originalIntent);
		} finally {
			// isHeld covers the case where acquire threw.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}

		return null;
	}

	/**
	 * Called both from onStartCommand when a cancel request matches, and from onHandleIntent when
	 * the worker sees the cancelled flag.
	 */
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}

		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}

		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * totalBytes is whatever setTotalBytes last stored, or 0 if it was never called.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}

		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting both flags lets a running fetch stop, because onProgress then returns true.
		// onHandleIntent then reports CANCELLED instead of DOWNLOADED.
		cancelled = true;
		if (progressReporter != null) {
			progressReporter.stopped = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request is handled in onStartCommand and queued only so the service stops in turn.
		if ("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// These are stored in fields so onStartCommand on the main thread can compare a later
		// cancel request against the active download.
		fromUri = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TIMESTAMP", 0L);

		String suggestedFileName = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.ACCEPT_HEADER");
		ArrayList<String>unacceptableMimeTypes = intent.getStringArrayListExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true, so an existing file is replaced unless the request sets this
		// to false.
		boolean overwrite = intent.getBooleanExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.OVERWRITE", true);

		if (fromUri == null || suggestedFileName == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File destination = downloadFile(fromUri, suggestedFileName, acceptHeader, unacceptableMimeTypes,
			overwrite, intent);

		// Checked before the result, so a cancelled download is reported as CANCELLED even when
		// downloadFile returned a file.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		// A null result without cancellation means downloadFile has already broadcast ERROR, so
		// nothing more is sent.
		if (destination != null) {
			String toUri = destination.getAbsolutePath();

			Intent downloadedIntent = new Intent();
			downloadedIntent.setAction("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.broadcast.DOWNLOADED");
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			if (intent != null) {
				downloadedIntent.putExtras(intent.getExtras());
			}

			downloadedIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI", fromUri);
			downloadedIntent.putExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TO_PATH", toUri);
			broadcastManager.sendBroadcast(downloadedIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.pelnevik.syekh.habaib.bossarponapp.FileDownloader.action.CANCEL")) {
				String requestUri = intent.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.FROM_URI");
				long requestTimestamp = intent.getLongExtra("com.pelnevik.syekh.habaib.bossarponapp.extra.TIMESTAMP", 0);

				// A cancel request older than the active download is ignored, unless either timestamp is zero.
				boolean timestampOk = requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp;
				// A null URI cancels whatever is active. Otherwise the URI must match the active
				// one and the timestamp check must pass. For an active timestamp of 1000, a
				// request with 900 is ignored, while 1000, 1200 or 0 cancels.
				if (requestUri == null || (requestUri.length() > 0 && requestUri.equals(fromUri) && timestampOk)) {
					cancelled = true;
					if (progressReporter != null) {
						progressReporter.stopped = true;
					}

					broadcastCancelled(fromUri, intent);
					// onDestroy sets the same flags again when the service stops.
					stopSelf();
				}
			}
		}

		// The cancel intent still goes to super, so it is queued and reaches the early return in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class ProgressReporter implements FileFetcher.FetchListener {
		private String fromUri;
		private Intent originalIntent;
		volatile boolean stopped;
		private long totalBytes;

		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total, but never less than 2 MiB. For example, 100 MiB gives
			// 5 MiB, while 10 MiB gives 0.5 MiB and so 2 MiB. Before setTotalBytes runs,
			// totalBytes is 0, which also gives 2 MiB.
			int baseSize = 2 * 1024 * 1024;
			return Math.max((int)(totalBytes * 0.05), baseSize);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Returns whether the download has been stopped.
			if (!stopped) {
				FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}

			// Returning stopped tells FileFetcher whether to abort. Once stopped, no further
			// PROGRESS broadcasts are sent.
			return stopped;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			// Kept for getBufferSize and for the total carried in PROGRESS broadcasts.
			this.totalBytes = totalBytes;
		}
	}
}
