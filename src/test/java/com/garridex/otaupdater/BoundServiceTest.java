/*
 * Tests the message protocol of the bound updater service by acting as a client app. setUp binds
 * the service and waits for its Messenger. send posts a Message whose obj is a Bundle and whose
 * replyTo collects the answers, then waits for a reply with the same what. The what values used
 * are 1 for check, 2 for begin, 3 for cancel, 4 for monitor and 5 for process, as the helpers and
 * variables here name them. Reply bundles carry status, reason and the results that each test
 * asserts.
 */
package com.garridex.otaupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.Host.app;
import static stubs.Host.idleUntil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.garridex.otaupdater.util.DownloadableItem;
import com.garridex.otaupdater.util.KoboSettings;
import com.garridex.util.KoboDebugUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.Host;
import stubs.StubActivityThread;
import stubs.StubDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubDownloadManager.class, StubDownloadManager.StubRequest.class, StubActivityThread.class})
public class BoundServiceTest {

	/** Another app: binds the service and sends it Messages with a Bundle and a replyTo. */
	private final List<Message> mReplies = new Vector<Message>();
	private final Messenger mReplyTo = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A copy is kept because the framework recycles a Message once handleMessage returns.
			mReplies.add(Message.obtain(msg));
		}
	});
	// This is set when the bind connects, and setUp fails unless that happens within 5 seconds.
	private Messenger mService;
	private KoboSettings mSettings;

	@Before
	public void setUp() throws Exception {
		Host.prepareDevice("1500");
		mSettings = new KoboSettings(app());
		app().bindService(new Intent(app(), OTAUpdateBoundService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = new Messenger(service);
			}
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		assertTrue(idleUntil(() -> mService != null, 5000));
	}

	private Bundle send(int what, Bundle b) throws RemoteException {
		Message m = Message.obtain(null, what);
		m.replyTo = mReplyTo;
		m.obj = b;
		// Old replies are cleared first so the wait below only sees answers to this message.
		mReplies.clear();
		mService.send(m);
		// The wait checks only the last reply's what, so other replies, such as ones sent during
		// monitoring, keep it waiting. It succeeds only if the service answers with the what it
		// received.
		assertTrue("no reply " + what, idleUntil(() -> !mReplies.isEmpty() && mReplies.get(mReplies.size() - 1).what == what, 30000));
		return (Bundle) mReplies.get(mReplies.size() - 1).obj;
	}

	// Every check in these tests sends imageOnly set to false.
	private Bundle check() throws RemoteException {
		Bundle b = new Bundle();
		b.putBoolean("imageOnly", false);
		return send(1, b);
	}

	// Writes a zip with one entry, creating the parent folders first. Closing the stream through
	// try-with-resources finishes the archive.
	private static void zip(File file, String entry, String text) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void checkFindsAffiliateAppsPreloadedAppsAndTapestry() throws Exception {
		// A version file placed in the affiliates folder on external storage makes the reader's
		// download count as already completed.
		zip(new File(Environment.getExternalStorageDirectory(), "affiliates/com.garridex.reader.zip"), "version.txt", "3.1\n");
		Bundle reply = check();
		assertEquals(1001, reply.getInt("status"));
		assertEquals(1, reply.getInt("applicationSupportStatus"));
		assertEquals(Host.server().getAddress() + "/files/update.zip", reply.getString("imageDownloadUrl"));
		assertEquals("https://store.example/", reply.getString("WebstoreURL"));
		assertEquals("Garridex Store", reply.getString("StoreName"));
		List<DownloadableItem> apps = mSettings.getAffiliateDownloads();
		// There are two affiliate apps: the reader, completed from the local zip, and the store,
		// which is to be fetched from the server.
		assertEquals(2, apps.size());
		assertEquals(DownloadableItem.ProgressState.DOWNLOAD_COMPLETED, mSettings.getAffiliateDownload("com.garridex.reader").getState());
		assertEquals(Host.server().getAddress() + "/files/store.apk", mSettings.getAffiliateDownload("com.garridex.store").getURL());
		assertEquals(Host.server().getAddress() + "/files/tapestry.zip", mSettings.getTapestryDownload().getURL());
	}

	@Test
	public void checkNeedingAppsIsMandatoryAndErrorsCarryReasons() throws Exception {
		// With nothing newer, the check still answers applicationSupportStatus 3 while affiliate
		// apps are missing. The next test gets 0 once they are installed.
		Host.prepareDevice("1600");
		assertEquals(3, check().getInt("applicationSupportStatus"));

		// Each failure carries its own reason: 7 for an unrecognized platform id, 8 for the other
		// id, and status 1004 with reason 6 when the server address cannot be reached.
		Settings.System.putString(app().getContentResolver(), "kobo_upgrade_platform_id", "unknown-platform");
		assertEquals(7, check().getInt("reason"));
		Settings.System.putString(app().getContentResolver(), "kobo_upgrade_platform_id", "00000000-0000-0000-0000-000000004203");
		assertEquals(8, check().getInt("reason"));
		Settings.System.putString(app().getContentResolver(), KoboDebugUtils.SETTING_SERVER_ADDRESS, "http://127.0.0.1:1");
		Bundle reply = check();
		assertEquals(1004, reply.getInt("status"));
		assertEquals(6, reply.getInt("reason"));
	}

	@Test
	public void installedAppWithRequiredVersionIsNotDownloaded() throws Exception {
		// An installed store with versionCode 2 needs no download, which leaves only the reader.
		PackageInfo store = new PackageInfo();
		store.packageName = "com.garridex.store";
		store.versionCode = 2;
		Shadows.shadowOf(app().getPackageManager()).installPackage(store);
		check();
		assertEquals(1, mSettings.getAffiliateDownloads().size());
		assertEquals("com.garridex.reader", mSettings.getAffiliateDownloads().get(0).getPackageName());

		// with every app installed, firmware that is up to date needs no update
		PackageInfo reader = new PackageInfo();
		reader.packageName = "com.garridex.reader";
		reader.versionCode = 3;
		Shadows.shadowOf(app().getPackageManager()).installPackage(reader);
		// Reader version 3 together with 1600 leaves nothing to update, so the status drops to 0.
		Host.prepareDevice("1600");
		assertEquals(0, check().getInt("applicationSupportStatus"));
	}

	@Test
	public void beginWithoutAffiliateAppsLeavesNoTapestryDownload() throws Exception {
		check();
		Bundle begin = new Bundle();
		// Only the image is requested, so the stored affiliate and tapestry downloads stay null
		// even though the check found them.
		begin.putBoolean("includeImageDownload", true);
		begin.putString("imageDownloadURL", Host.server().getAddress() + "/files/update.zip");
		assertEquals(1001, send(2, begin).getInt("status"));
		assertNull(mSettings.getAffiliateDownloads());
		assertNull(mSettings.getTapestryDownload());
	}

	@Test
	public void beginThenMonitorProcessesAppsTapestryAndImage() throws Exception {
		check();
		// The slow server keeps the first begin's downloads running. A second begin sent while
		// they are active is refused with status 1004 and reason 4.
		Host.server().setSlow(true);
		Bundle begin = new Bundle();
		begin.putBoolean("includeImageDownload", true);
		begin.putBoolean("includeAffiliateAppDownloads", true);
		begin.putString("imageDownloadURL", Host.server().getAddress() + "/files/update.zip");
		assertEquals(1001, send(2, begin).getInt("status"));
		Bundle again = send(2, begin);
		assertEquals(1004, again.getInt("status"));
		assertEquals(4, again.getInt("reason"));
		Host.server().setSlow(false);

		Bundle monitor = new Bundle();
		monitor.putBoolean("monitorToCompletion", true);
		// Monitoring to completion finishes with a reply whose what is 5, not 4, carrying status
		// 1001.
		send(4, monitor);
		assertTrue(idleUntil(() -> !mReplies.isEmpty() && mReplies.get(mReplies.size() - 1).what == 5, 60000));
		assertEquals(1001, ((Bundle) mReplies.get(mReplies.size() - 1).obj).getInt("status"));
		File storage = Environment.getExternalStorageDirectory();
		// Processing unpacks the reader's books file onto external storage and puts the tapestry
		// file in Downloads. The stored processing status ends as 2 for the store and 1 for the
		// reader and the image.
		assertTrue(new File(storage, "reader/books.txt").isFile());
		assertTrue(new File(storage, Environment.DIRECTORY_DOWNLOADS + "/tapestries.tap").isFile());
		assertEquals(2, mSettings.getAffiliateDownload("com.garridex.store").getProcessingStatus());
		assertEquals(1, mSettings.getAffiliateDownload("com.garridex.reader").getProcessingStatus());
		assertEquals(1, mSettings.getImageDownload().getProcessingStatus());

		// processing again once the file is gone fails
		new File(mSettings.getImageDownload().getPath()).delete();
		// Sent with an empty Bundle, process works on the stored image download. With that file
		// deleted it answers 1004 with reason 3.
		Bundle reprocess = send(5, new Bundle());
		assertEquals(1004, reprocess.getInt("status"));
		assertEquals(3, reprocess.getInt("reason"));
	}

	@Test
	public void cancelRemovesDownloadOrReportsBadId() throws Exception {
		// The slow server keeps the image download unfinished, so the cancel finds it still in
		// progress.
		Host.server().setSlow(true);
		Bundle begin = new Bundle();
		begin.putBoolean("includeImageDownload", true);
		begin.putString("imageDownloadURL", Host.server().getAddress() + "/files/update.zip");
		long id = send(2, begin).getLong("imageDownloadID");
		Bundle cancel = new Bundle();
		cancel.putLong("imageDownloadID", id);
		// the cancel arrives while the image is being verified
		Message process = Message.obtain(null, 5);
		// No Bundle is sent and nothing waits for an answer, so the process message is still being
		// handled when the cancel is sent.
		process.replyTo = mReplyTo;
		mService.send(process);
		// Cancelling by the id that begin returned removes the stored image download.
		assertEquals(1001, send(3, cancel).getInt("status"));
		assertEquals(null, mSettings.getImageDownload());
		// the check's task runs after the verification's on AsyncTask's serial executor, so the
		// verification has ended, without a crash, once the check answers
		check();
		// Cancelling the same id again answers reason 3, and a cancel without an id answers reason
		// 1.
		assertEquals(3, send(3, cancel).getInt("reason"));
		assertEquals(1, send(3, new Bundle()).getInt("reason"));
	}

	@Test
	public void processWithoutImageAnswersNoReboot() throws Exception {
		// With no stored image, processing still answers 1001 and reports noReboot.
		Bundle reply = send(5, new Bundle());
		assertEquals(1001, reply.getInt("status"));
		assertTrue(reply.getBoolean("noReboot"));
	}
}
