/*
 * Checks how KoboSettings stores affiliate downloads in numbered slots starting at 1. A shorter
 * list replaces a longer one without leftovers, and an item is updated in the slot that holds its
 * package name. An emptied slot is skipped when the list is read back, and a null list clears
 * every slot.
 */
package com.garridex.otaupdater.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KoboSettingsTest {

	private static DownloadableItem app(String packageName) {
		DownloadableItem item = new DownloadableItem();
		item.setType(DownloadableItem.DownloadType.AFFILIATE);
		item.setPackageName(packageName);
		return item;
	}

	@Test
	public void affiliateSlotsShrinkSkipUnreadableAndUpdateByPackage() {
		KoboSettings settings = new KoboSettings(RuntimeEnvironment.getApplication());
		settings.setAffiliateDownloads(Arrays.asList(app("a"), app("b"), app("c"), app("d")));
		// Four slots are written, then three: the fourth slot from the first write must be gone,
		// as the null for slot 4 shows.
		settings.setAffiliateDownloads(Arrays.asList(app("x"), app("y"), app("z")));
		assertEquals(3, settings.getNumAffiliateDownloads());
		assertNull(settings.getAffiliateDownload(4));

		DownloadableItem z = app("z");
		z.setID(7);
		// z shares its package name with slot 3, so the update replaces that slot in place and the
		// count stays 3.
		settings.updateAffiliateDownload(z);
		assertEquals(7, settings.getAffiliateDownload(3).getID());
		assertEquals(3, settings.getAffiliateDownloads().size());

		settings.setAffiliateDownload(2, null);
		assertEquals(2, settings.getAffiliateDownloads().size());
		assertEquals(7, settings.getAffiliateDownloads().get(1).getID());

		settings.setAffiliateDownloads(null);
		assertNull(settings.getAffiliateDownloads());
		assertNull(settings.getAffiliateDownload(1));
	}
}
