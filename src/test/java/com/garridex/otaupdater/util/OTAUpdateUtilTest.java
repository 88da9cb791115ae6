package com.garridex.otaupdater.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class OTAUpdateUtilTest {

	@Test
	public void upgradeRequiredWhenUnknownEqualOrOlder() {
		assertFalse(OTAUpdateUtil.isUpgradeRequired("1.0", null));
		assertFalse(OTAUpdateUtil.isUpgradeRequired("1.0", " "));
		assertTrue(OTAUpdateUtil.isUpgradeRequired(null, "1.0"));
		assertTrue(OTAUpdateUtil.isUpgradeRequired("", "1.0"));
		assertTrue(OTAUpdateUtil.isUpgradeRequired(" 2.1 ", "2.1"));
		assertTrue(OTAUpdateUtil.isUpgradeRequired("1.2.9", "1.3"));
		assertTrue(OTAUpdateUtil.isUpgradeRequired("1.9", "1.10"));
		assertFalse(OTAUpdateUtil.isUpgradeRequired("2.0", "1.9"));
		assertFalse(OTAUpdateUtil.isUpgradeRequired("1.0", "1"));
	}

	@Test
	public void firmwareVersionRules() {
		ShadowBuild.setVersionIncremental("eng.build");
		assertTrue(OTAUpdateUtil.isDeveloperBuild());
		assertEquals("1.0", OTAUpdateUtil.getCurrentFirmwareVersion());
		ShadowSystemProperties.override("ro.build.release.version_number", "4.2");
		assertEquals("4.2", OTAUpdateUtil.getCurrentFirmwareVersion());
		ShadowBuild.setVersionIncremental("1500");
		assertFalse(OTAUpdateUtil.isDeveloperBuild());
		assertEquals("4.2.1500", OTAUpdateUtil.getCurrentFirmwareVersion());
		assertEquals("4.2.1500", OTAUpdateUtil.getLastKnownFirmwareVersion());
		OTAUpdateUtil.setLastKnownFirmwareVersion("4.2.1400");
		assertEquals("4.2.1400", OTAUpdateUtil.getLastKnownFirmwareVersion());
	}

	@Test(expected = NumberFormatException.class)
	public void upgradeRequiredRejectsNonNumericParts() {
		OTAUpdateUtil.isUpgradeRequired("1.0b", "1.1");
	}
}
