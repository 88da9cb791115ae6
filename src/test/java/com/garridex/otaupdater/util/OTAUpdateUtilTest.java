package com.garridex.otaupdater.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	@Test(expected = NumberFormatException.class)
	public void upgradeRequiredRejectsNonNumericParts() {
		OTAUpdateUtil.isUpgradeRequired("1.0b", "1.1");
	}
}
