/*
 * Drives the update flow of OTAUpdateActivity through its buttons: check, download, verify and
 * restart, as well as cancelling, the up-to-date case, connection, platform and download errors,
 * and opening from a notification intent. setUp prepares the device with 1500 unless a test
 * overrides it. Each test opens the activity, taps buttons by id and waits on the progress title
 * text, which names the current screen. Dialogs are read through dialog() and the Host helpers.
 */
package com.garridex.otaupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Host.dialog;
import static stubs.Host.idleUntil;
import static stubs.Host.text;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.Host;
import stubs.StubDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubDownloadManager.class)
public class UpdateScreenTest {

	private OTAUpdateActivity mActivity;

	@Before
	public void setUp() throws Exception {
		Host.prepareDevice("1500");
	}

	private void open() {
		// setup runs the activity through create, start and resume, so its views exist before any
		// tap.
		mActivity = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
	}

	private void tap(int id) {
		mActivity.findViewById(id).performClick();
	}

	/**
	 * Idles for up to 30 seconds for the title. On timeout, the failure message includes what
	 * Host.screen reports as shown.
	 */
	private void waitForTitle(String title) {
		assertTrue("waiting for " + title + ", shown: " + Host.screen(mActivity),
				idleUntil(() -> title.equals(text(mActivity, R.id.progress_view_title)), 30000));
	}

	/**
	 * Shared start for the update tests: button1 starts the check, and the release note container
	 * must appear before the update is taken.
	 */
	private void checkUntilUpdateAvailable() {
		open();
		tap(R.id.button1);
		waitForTitle("Update available");
		assertTrue(idleUntil(() -> Host.shown(mActivity, R.id.release_note_container), 10000));
	}

	@Test
	public void checkDownloadVerifyAndRestart() {
		checkUntilUpdateAvailable();
		assertEquals("Version 4.2.1600: faster page turns and a new reading font.", text(mActivity, R.id.release_note).trim());
		assertEquals("Update now", text(mActivity, R.id.button2));
		// button2 downloads and verifies the update. Afterwards button1 restarts, which requests a
		// reboot with the reason recovery.
		tap(R.id.button2);
		waitForTitle("Download verified");
		assertEquals("Restart now", text(mActivity, R.id.button1));
		tap(R.id.button1);
		PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		assertEquals("recovery", shadowOf(pm).getRebootReasons().get(0));
	}

	@Test
	public void checkWithNothingNewerIsUpToDate() throws Exception {
		// With 1600 the server offers nothing newer.
		Host.prepareDevice("1600");
		open();
		tap(R.id.button1);
		waitForTitle("Your software is up to date");
		assertEquals("Check now", text(mActivity, R.id.button1));
	}

	@Test
	public void downloadShowsPercentageAndCancelReturnsToStatus() throws Exception {
		// The slow server keeps the download running long enough for progress to show: a
		// whole-number percentage and a size of 0.5 MB.
		Host.server().setSlow(true);
		checkUntilUpdateAvailable();
		tap(R.id.button2);
		waitForTitle("Downloading update");
		assertTrue(Host.screen(mActivity), idleUntil(() -> !text(mActivity, R.id.progress_bar_text2).startsWith("0"), 20000));
		assertTrue(text(mActivity, R.id.progress_bar_text2).matches("\\d+%"));
		assertEquals("0.5 MB", text(mActivity, R.id.progress_bar_text1));
		// During the download, button1 cancels back to the status screen.
		tap(R.id.button1);
		waitForTitle("Check for updates");
		assertEquals("Check now", text(mActivity, R.id.button1));
		// Idling 1.5 more seconds with a condition that never holds shows that no late download
		// event moves the screen off the status title.
		idleUntil(() -> false, 1500);
		assertEquals("Check for updates", text(mActivity, R.id.progress_view_title));
	}

	@Test
	public void cancelDuringCheckReturnsToStatus() {
		open();
		tap(R.id.button1);
		assertEquals("Checking for updates", text(mActivity, R.id.progress_view_title));
		// A second tap on button1 while checking cancels at once. Three more seconds of idling
		// show that the check's result is not applied afterwards.
		tap(R.id.button1);
		assertEquals("Check for updates", text(mActivity, R.id.progress_view_title));
		idleUntil(() -> false, 3000);
		assertEquals("Check for updates", text(mActivity, R.id.progress_view_title));
	}

	@Test
	public void unreachableServerShowsNoConnection() throws Exception {
		android.provider.Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				com.garridex.util.KoboDebugUtils.SETTING_SERVER_ADDRESS, "http://127.0.0.1:1");
		// With the address set to one the check cannot reach, the activity shows the no-connection
		// dialog.
		open();
		tap(R.id.button1);
		assertTrue(idleUntil(() -> dialog() != null, 30000));
		assertEquals(mActivity.getString(R.string.no_connection_body), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void unknownPlatformShowsGeneralError() {
		android.provider.Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				"kobo_upgrade_platform_id", "unknown-platform");
		open();
		tap(R.id.button1);
		assertTrue(idleUntil(() -> dialog() != null, 30000));
		// An unknown platform id gives the general error body formatted with 1, and the dialog's
		// positive button is hidden.
		assertEquals(mActivity.getString(R.string.error_body, 1), shadowOf(dialog()).getMessage().toString());
		assertEquals(android.view.View.GONE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void failedDownloadOffersTryAgain() throws Exception {
		checkUntilUpdateAvailable();
		// The server breaks only after the check has succeeded, so the download fails. The dialog
		// offers Try again and Cancel, with the error body formatted with 500.
		Host.server().setBroken(true);
		tap(R.id.button2);
		assertTrue(idleUntil(() -> dialog() != null, 30000));
		AlertDialog failed = dialog();
		assertEquals("Try again", failed.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", failed.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals(mActivity.getString(R.string.error_body, 500), shadowOf(failed).getMessage().toString());
		idleUntil(() -> false, 2500);
		// The server is repaired only after the dialog has been up for 2.5 seconds. Try again then
		// restarts the download, which ends verified.
		Host.server().setBroken(false);
		assertTrue(Host.screen(mActivity), Host.tapDialogButton("Try again"));
		waitForTitle("Download verified");
	}

	@Test
	public void notificationIntentShowsThatUpdate() {
		ImageInfo info = new ImageInfo();
		// The intent carries an ImageInfo with support status 2 and an unreachable URL. From that
		// extra alone the activity opens on Update available, with Update now on button1 and
		// button2 hidden.
		info.setApplicationSupportStatus(2);
		info.setDownloadURL("http://127.0.0.1:1/files/update.zip");
		Intent intent = new Intent(OTAUpdateActivity.ACTION_SHOW_AVAILABLE_UPDATE).putExtra("imageInfo", info);
		mActivity = Robolectric.buildActivity(OTAUpdateActivity.class, intent).setup().get();
		waitForTitle("Update available");
		assertEquals("Update now", text(mActivity, R.id.button1));
		assertTrue(!Host.shown(mActivity, R.id.button2));
	}
}
