/*
 * Stand-in for the device's DownloadManager, which Robolectric does not have (its shadow never
 * downloads). Each enqueued request's URI is fetched over HTTP on a background thread into the
 * request's destination; query reports each download's status, reason, bytes so far and total
 * size; remove stops and deletes it; openDownloadedFile opens the finished file. When a download
 * ends, ACTION_DOWNLOAD_COMPLETE goes out with EXTRA_DOWNLOAD_ID, as the platform sends it.
 */
package stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DownloadManager.class)
public class StubDownloadManager extends ShadowDownloadManager {

	private static class Download {
		long id;
		String uri;
		File file;
		volatile int status = DownloadManager.STATUS_PENDING;
		volatile int reason;
		volatile long bytesSoFar;
		volatile long totalBytes = -1;
		volatile boolean removed;
		volatile boolean announced;
	}

	private static final Map<Long, Download> sDownloads = new ConcurrentHashMap<Long, Download>();
	private static final AtomicLong sNextId = new AtomicLong(1);

	@Resetter
	public static void reset() {
		for (Download download : sDownloads.values()) {
			download.removed = true;
		}
		sDownloads.clear();
	}

	/** The ID of the newest download, or 0. */
	public static long newestId() {
		return sNextId.get() - 1;
	}

	/** True while any download is pending or running, or its completion broadcast is not yet sent. */
	public static boolean isBusy() {
		for (Download download : sDownloads.values()) {
			if (!download.announced) {
				return true;
			}
		}
		return false;
	}

	@Implementation
	@Override
	protected long enqueue(DownloadManager.Request request) {
		ShadowRequest shadowRequest = Shadow.extract(request);
		final Download download = new Download();
		download.id = sNextId.getAndIncrement();
		download.uri = shadowRequest.getUri().toString();
		download.file = new File(shadowRequest.getDestination().getPath());
		sDownloads.put(download.id, download);
		// Only the URI and destination are read. Allowed network types and other request settings
		// go unused, whereas the platform's DownloadManager honours them.
		Thread thread = new Thread(() -> run(download), "download-" + download.id);
		thread.setDaemon(true);
		thread.start();
		return download.id;
	}

	private static void run(Download download) {
		try {
			// Unlike the platform's DownloadManager, this stub never pauses or retries: every
			// failure is final, and STATUS_PAUSED is never reported.
			HttpURLConnection connection = (HttpURLConnection) new URL(download.uri).openConnection();
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// The platform reports an unhandled HTTP status as the failure reason.
				finish(download, DownloadManager.STATUS_FAILED, code);
				return;
			}
			download.totalBytes = connection.getContentLengthLong();
			download.status = DownloadManager.STATUS_RUNNING;
			download.file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(download.file)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					if (download.removed) {
						return;
					}
					out.write(buffer, 0, n);
					download.bytesSoFar += n;
				}
			}
			if (download.totalBytes >= 0 && download.bytesSoFar != download.totalBytes) {
				finish(download, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
			} else {
				download.totalBytes = download.bytesSoFar;
				finish(download, DownloadManager.STATUS_SUCCESSFUL, 0);
			}
		} catch (Exception e) {
			// Any exception, including a failed write, becomes ERROR_HTTP_DATA_ERROR, whereas the
			// platform gives file errors reasons such as ERROR_FILE_ERROR.
			finish(download, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
		}
	}

	private static void finish(Download download, int status, int reason) {
		if (download.removed) {
			return;
		}
		download.reason = reason;
		download.status = status;
		final Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.id);
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		new Handler(Looper.getMainLooper()).post(() -> {
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
			download.announced = true;
		});
	}

	@Implementation
	@Override
	protected int remove(long... ids) {
		int removed = 0;
		for (long id : ids) {
			Download download = sDownloads.remove(id);
			if (download != null) {
				download.removed = true;
				download.file.delete();
				removed++;
			}
		}
		return removed;
	}

	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
		// Only these six columns exist, and any status filter on the query is ignored. The
		// platform's cursor has more columns and applies the filter.
		MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
				DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
				DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_URI});
		for (Download download : sDownloads.values()) {
			if (ids == null || contains(ids, download.id)) {
				cursor.addRow(new Object[] {download.id, download.status, download.reason, download.bytesSoFar,
						download.totalBytes, "file://" + download.file.getAbsolutePath()});
			}
		}
		return cursor;
	}

	@Implementation
	protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
		Download download = sDownloads.get(id);
		if (download == null || download.status != DownloadManager.STATUS_SUCCESSFUL) {
			throw new FileNotFoundException("No finished download with ID " + id);
		}
		return ParcelFileDescriptor.open(download.file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * The platform the app was written for took any folder of external storage as a public
	 * directory, "" for its root.
	 */
	@Implements(DownloadManager.Request.class)
	public static class StubRequest extends ShadowRequest {
		@RealObject
		private DownloadManager.Request mRequest;

		@Implementation
		@Override
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			File base = new File(Environment.getExternalStorageDirectory(), dirType);
			// A failed mkdirs goes unnoticed, whereas the platform throws IllegalStateException
			// when the folder can't be made.
			base.mkdirs();
			return mRequest.setDestinationUri(Uri.fromFile(new File(base, subPath)));
		}
	}

	private static boolean contains(long[] ids, long id) {
		for (long each : ids) {
			if (each == id) {
				return true;
			}
		}
		return false;
	}
}
