/*
 * Robolectric tests of what the updater does in the background: the work done at boot, the
 * notifications a scheduled check posts under the tag OTAUpdater, and how download broadcasts are
 * matched to the stored image download. setUp prepares the device with 1500, which the boot test
 * later reads back as version 4.2.1500. Most tests call Host.boot and Host.fireAlarm, then wait
 * for the started service to stop itself before asserting.
 */
package com.garridex.otaupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Host.app;
import static stubs.Host.idleUntil;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Settings;

import com.garridex.otaupdater.util.DownloadableItem;
import com.garridex.otaupdater.util.KoboSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

import stubs.Host;
import stubs.StubDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubDownloadManager.class)
public class BackgroundTest {

	/**
	 * This holds the image download that the code under test later reads and clears.
	 */
	private KoboSettings mSettings;

	@Before
	public void setUp() throws Exception {
		Host.prepareDevice("1500");
		mSettings = new KoboSettings(app());
	}

	/** Downloads a stand-in server file through the DownloadManager and stores it as the image. */
	private DownloadableItem storeImageDownload(String file) throws Exception {
		DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(Host.server().getAddress() + "/files/" + file));
		request.setDestinationUri(Uri.fromFile(new File(app().getCacheDir(), file)));
		long id = dm.enqueue(request);
		DownloadableItem item = new DownloadableItem();
		item.setID(id);
		item.setState(DownloadableItem.ProgressState.DOWNLOAD_STARTED);
		// The item is stored before the wait so that the completion broadcast finds it as the
		// current image download.
		mSettings.setImageDownload(item);
		// Idles for up to 20 seconds until the download manager is no longer busy, so assertions
		// run after the completion broadcast.
		assertTrue(idleUntil(() -> !StubDownloadManager.isBusy(), 20000));
		return item;
	}

	/**
	 * A background check ends when the service calls stopSelf, so that serves as the signal that
	 * the check is done. The assertNotNull fails when the alarm started no service.
	 */
	private void waitForCheck(OTAUpdateService service) {
		assertNotNull(service);
		assertTrue(idleUntil(() -> shadowOf(service).isStoppedBySelf(), 30000));
	}

	@Test
	public void bootReportsNewFirmwareDropsFinishedDownloadAndArmsDailyCheck() throws Exception {
		// A last known version older than the 4.2.1500 now reported makes this boot count as a
		// firmware change. The boot sends the SettingsUpdateFirmware tracking event and records
		// the new version.
		ShadowSystemProperties.override("persist.sys.last_known_version", "4.2.1400");
		// The boot is expected to clear a completed image download that was stored before it.
		storeImageDownload("update.zip");
		Host.boot();

		Intent event = null;
		// Keeps the last tracking broadcast, in case the boot sends more than one.
		for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
			if ("com.garridex.ostracking.ACTION_TRACK_EVENT".equals(sent.getAction())) {
				event = sent;
			}
		}
		assertEquals("SettingsUpdateFirmware", event.getStringExtra("com.garridex.ostracking.EXTRA_EVENT_NAME"));
		assertEquals("4.2.1500", SystemProperties.get("persist.sys.last_known_version"));
		assertNull(mSettings.getImageDownload());

		// The daily check is one wakeup alarm repeating every 86400000 ms, which is 24 hours. Its
		// first trigger must fall more than 80 and at most 90 seconds after the boot.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(86400000L, alarm.getIntervalMs());
		long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(delay > 80000 && delay <= 90000);
		assertEquals(OTAUpdateService.ACTION_BACKGROUND_CHECK_FOR_UPDATES, shadowOf(alarm.operation).getSavedIntent().getAction());
	}

	@Test
	public void alarmCheckPostsUpdateNotificationThatOpensTheUpdate() throws Exception {
		Host.boot();
		waitForCheck(Host.fireAlarm());
		// Notification id 2 carries the available update. FLAG_NO_CLEAR is unset here, so the user
		// can dismiss it.
		Notification n = Host.notification("OTAUpdater", 2).getNotification();
		assertEquals(0, n.flags & Notification.FLAG_NO_CLEAR);
		// Tapping the notification opens the activity straight on the update screen, with its
		// release note shown.
		OTAUpdateActivity activity = Host.tapNotification("OTAUpdater", 2);
		assertTrue(idleUntil(() -> "Update available".equals(Host.text(activity, R.id.progress_view_title)), 10000));
		assertTrue(idleUntil(() -> Host.shown(activity, R.id.release_note_container), 10000));

		// a later check that finds a required update: its notification opens that update
		Settings.System.putString(app().getContentResolver(), "kobo_upgrade_platform_id", "00000000-0000-0000-0000-000000004202");
		// Booting again repeats the check with the new platform id. The notification with the same
		// tag and id is replaced, and its content intent now carries an ImageInfo marked
		// UPDATE_REQUIRED.
		Host.boot();
		waitForCheck(Host.fireAlarm());
		ImageInfo info = (ImageInfo) shadowOf(Host.notification("OTAUpdater", 2).getNotification().contentIntent)
				.getSavedIntent().getSerializableExtra("imageInfo");
		assertEquals(ImageInfo.ApplicationSupportStatus.UPDATE_REQUIRED, info.getApplicationSupportStatus());
	}

	@Test
	public void backgroundCheckNotifiesOnlyWhenItShould() throws Exception {
		// With don't-remind-me set, the update that the first check finds posts no notification.
		mSettings.setDontRemindMe(true);
		Host.boot();
		waitForCheck(Host.fireAlarm());
		assertNull(Host.notification("OTAUpdater", 2));

		// For the platform id that yields a required update, the notification is posted despite
		// the setting and carries FLAG_NO_CLEAR.
		Settings.System.putString(app().getContentResolver(), "kobo_upgrade_platform_id", "00000000-0000-0000-0000-000000004202");
		Host.boot();
		waitForCheck(Host.fireAlarm());
		assertEquals(Notification.FLAG_NO_CLEAR, Host.notification("OTAUpdater", 2).getNotification().flags & Notification.FLAG_NO_CLEAR);
	}

	@Test
	public void backgroundCheckWithNoUpdateOrNoWifiPostsNothing() throws Exception {
		// With 1600 the server has nothing newer to offer, so the check posts nothing.
		Host.prepareDevice("1600");
		Host.boot();
		waitForCheck(Host.fireAlarm());
		assertNull(Host.notification("OTAUpdater", 2));

		Host.prepareDevice("1500");
		// An update is available again, but with Wi-Fi off the check still reaches stopSelf and
		// posts nothing.
		Host.setWifi(false);
		Host.boot();
		waitForCheck(Host.fireAlarm());
		assertNull(Host.notification("OTAUpdater", 2));
	}

	@Test
	public void finishedDownloadPostsDownloadedOrFailedNotification() throws Exception {
		// Notification id 3 reports the result of the stored download. Its title changes to the
		// failure text when missing.zip does not download.
		storeImageDownload("update.zip");
		assertEquals("System update downloaded",
				Host.notification("OTAUpdater", 3).getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		storeImageDownload("missing.zip");
		assertEquals("System update download failed",
				Host.notification("OTAUpdater", 3).getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void receiverMatchesOnlyTheStoredDownload() throws Exception {
		DownloadableItem item = storeImageDownload("update.zip");
		((android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// An id 100 past the stored one must be ignored, both for completion broadcasts and for
		// notification clicks.
		app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, item.getID() + 100));
		idleUntil(() -> true, 0);
		assertNull(Host.notification("OTAUpdater", 3));
		app().sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
				.putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {item.getID() + 100}));
		idleUntil(() -> true, 0);
		assertNull(shadowOf(app()).getNextStartedActivity());
		// A click on the stored download does open the activity, with the receiver's view-download
		// action.
		OTAUpdateActivity opened = Host.tapDownloadNotification();
		assertEquals(OTAUpdateReceiver.ACTION_VIEW_DOWNLOAD, opened.getIntent().getAction());
	}
}
