/*
 * Checks three parts of OTAUpdateUtil: how updateDownloadStatus retries failed downloads, how
 * isUpgradeRequired compares dotted versions, and how the firmware version comes from the build's
 * incremental and a release-number system property. The failing downloads are real ones, enqueued
 * through StubDownloadManager for a path the test never adds to the Host server.
 */
package com.garridex.otaupdater.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.Arrays;

import stubs.Host;
import stubs.StubDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubDownloadManager.class)
public class OTAUpdateUtilTest {

	/**
	 * Each item's package name carries its failure count, so the items stay distinct and can be
	 * looked up by package.
	 */
	private static DownloadableItem failedDownload(DownloadableItem.DownloadType type, int numFailures) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(Host.server().getAddress() + "/files/missing.apk"));
		request.setDestinationUri(Uri.fromFile(new File(context.getCacheDir(), "missing.apk")));
		DownloadableItem item = new DownloadableItem();
		item.setID(((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request));
		item.setType(type);
		item.setPackageName("com.example." + numFailures);
		item.setState(DownloadableItem.ProgressState.DOWNLOAD_STARTED);
		item.setNumFailures(numFailures);
		return item;
	}

	@Test
	public void failedAffiliateDownloadsAreRetriedTwiceAndTheImageNever() throws Exception {
		KoboSettings settings = new KoboSettings(RuntimeEnvironment.getApplication());
		settings.setAffiliateDownloads(Arrays.asList(failedDownload(DownloadableItem.DownloadType.AFFILIATE, 0),
				failedDownload(DownloadableItem.DownloadType.AFFILIATE, 2)));
		settings.setImageDownload(failedDownload(DownloadableItem.DownloadType.IMAGE, 0));
		// Waits for every download and its completion broadcast, so updateDownloadStatus reads
		// final statuses.
		assertTrue(Host.idleUntil(() -> !StubDownloadManager.isBusy(), 10000));
		OTAUpdateUtil.updateDownloadStatus(RuntimeEnvironment.getApplication(), settings);

		DownloadableItem retried = settings.getAffiliateDownload("com.example.0");
		// With no earlier failure the affiliate is retried: it goes back to INITIAL with status 0
		// and one failure counted.
		assertEquals(DownloadableItem.ProgressState.INITIAL, retried.getState());
		assertEquals(1, retried.getNumFailures());
		assertEquals(0, retried.getDownloadStatus());
		// After two failures there is no retry, and the image never gets one: both end as
		// completed, and the image keeps STATUS_FAILED.
		assertEquals(DownloadableItem.ProgressState.DOWNLOAD_COMPLETED, settings.getAffiliateDownload("com.example.2").getState());
		assertEquals(DownloadableItem.ProgressState.DOWNLOAD_COMPLETED, settings.getImageDownload().getState());
		assertEquals(DownloadManager.STATUS_FAILED, settings.getImageDownload().getDownloadStatus());
	}

	@Test
	public void upgradeRequiredWhenUnknownEqualOrOlder() {
		// The first argument is the current version and the second is the offered one. A null or
		// blank offer never needs an upgrade, and an unknown current version always does. Equal
		// versions, after trimming, count as needing one.
		assertFalse(OTAUpdateUtil.isUpgradeRequired("1.0", null));
		assertFalse(OTAUpdateUtil.isUpgradeRequired("1.0", " "));
		assertTrue(OTAUpdateUtil.isUpgradeRequired(null, "1.0"));
		assertTrue(OTAUpdateUtil.isUpgradeRequired("", "1.0"));
		assertTrue(OTAUpdateUtil.isUpgradeRequired(" 2.1 ", "2.1"));
		assertTrue(OTAUpdateUtil.isUpgradeRequired("1.2.9", "1.3"));
		// Parts compare as numbers; compared as text, "1.10" would rank below "1.9".
		assertTrue(OTAUpdateUtil.isUpgradeRequired("1.9", "1.10"));
		assertFalse(OTAUpdateUtil.isUpgradeRequired("2.0", "1.9"));
		// An extra part makes a version newer than its prefix, even when that part is 0: "1.0"
		// against "1" needs no upgrade.
		assertFalse(OTAUpdateUtil.isUpgradeRequired("1.0", "1"));
	}

	@Test
	public void firmwareVersionRules() {
		// A non-numeric incremental marks a developer build, whose version is "1.0" until a
		// release number is set, and then that number alone.
		ShadowBuild.setVersionIncremental("eng.build");
		assertTrue(OTAUpdateUtil.isDeveloperBuild());
		assertEquals("1.0", OTAUpdateUtil.getCurrentFirmwareVersion());
		ShadowSystemProperties.override("ro.build.release.version_number", "4.2");
		assertEquals("4.2", OTAUpdateUtil.getCurrentFirmwareVersion());
		// A numeric incremental is appended to the release number: "4.2" and "1500" give
		// "4.2.1500". The last known version echoes this until another is stored.
		ShadowBuild.setVersionIncremental("1500");
		assertFalse(OTAUpdateUtil.isDeveloperBuild());
		assertEquals("4.2.1500", OTAUpdateUtil.getCurrentFirmwareVersion());
		assertEquals("4.2.1500", OTAUpdateUtil.getLastKnownFirmwareVersion());
		OTAUpdateUtil.setLastKnownFirmwareVersion("4.2.1400");
		assertEquals("4.2.1400", OTAUpdateUtil.getLastKnownFirmwareVersion());
	}

	/**
	 * A part that isn't a plain number, such as "0b", throws NumberFormatException rather than
	 * being skipped.
	 */
	@Test(expected = NumberFormatException.class)
	public void upgradeRequiredRejectsNonNumericParts() {
		OTAUpdateUtil.isUpgradeRequired("1.0b", "1.1");
	}
}
