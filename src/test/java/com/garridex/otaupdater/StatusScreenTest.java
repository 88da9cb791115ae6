/*
 * Checks the screen OTAUpdateActivity opens on. With Wi-Fi on, the status screen offers Check now;
 * when Wi-Fi is not set on, a no-connection dialog appears instead.
 */
package com.garridex.otaupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StatusScreenTest {

	@Test
	public void opensOnStatusScreenWithWifi() {
		Host.setWifi(true);
		OTAUpdateActivity activity = Robolectric.setupActivity(OTAUpdateActivity.class);
		assertEquals("Check for updates", ((TextView) activity.findViewById(R.id.progress_view_title)).getText().toString());
		Button button1 = activity.findViewById(R.id.button1);
		assertEquals("Check now", button1.getText().toString());
		assertEquals(View.VISIBLE, button1.getVisibility());
	}

	@Test
	public void showsNoConnectionDialogWithoutWifi() {
		// Wi-Fi is left as the test starts it, and the dialog that opens has Close as its negative
		// button.
		Robolectric.setupActivity(OTAUpdateActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}
}
