/*
 * Checks the text form of DownloadableItem. An item with every field set comes back unchanged
 * after toString and then fromString. fromString keeps the defaults for fields the text leaves
 * out, and gives null for null, non-JSON or wrongly typed text.
 */
package com.garridex.otaupdater.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadableItemTest {

	@Test
	public void textRoundTripKeepsEveryField() {
		DownloadableItem item = new DownloadableItem();
		item.setID(42);
		item.setType(DownloadableItem.DownloadType.AFFILIATE);
		item.setState(DownloadableItem.ProgressState.DOWNLOAD_COMPLETED);
		// The space and quotes in the URL check that the text form escapes them.
		item.setURL("http://host/a \"b\".zip");
		item.setPath("/mnt/sdcard/affiliates/a.zip");
		item.setDownloadStatus(16);
		item.setFailureReason(404);
		item.setBytesSoFar(10);
		item.setTotalBytes(20);
		item.setProcessingStatus(2);
		item.setPackageName("com.example.a");
		item.setVersion("1.2");
		item.setNumFailures(1);
		// Comparing the two texts, rather than single fields, shows any field that the round trip
		// loses or changes.
		assertEquals(item.toString(), DownloadableItem.fromString(item.toString()).toString());
	}

	@Test
	public void fromStringKeepsDefaultsAndDropsBadText() {
		DownloadableItem item = DownloadableItem.fromString("{\"id\":5}");
		assertEquals(5, item.getID());
		assertEquals(DownloadableItem.ProgressState.INITIAL, item.getState());
		assertEquals(DownloadableItem.DownloadType.IMAGE, item.getType());
		assertNull(DownloadableItem.fromString(null));
		assertNull(DownloadableItem.fromString("abc"));
		// An id given as a string rejects the whole text rather than giving a partial item.
		assertNull(DownloadableItem.fromString("{\"id\":\"x\"}"));
	}
}
