/*
 * The start's session on the host, Robolectric: prepares the device, opens OTAUpdateActivity as
 * the launcher does, prints the screen, then performs each of the user's steps (system property
 * "steps", separated by ',') and prints the screen once the app has finished the work it started.
 * Start runs it through JUnitCore, since Robolectric runs code only inside its runner.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;

import com.garridex.otaupdater.OTAUpdateActivity;
import com.garridex.otaupdater.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubDownloadManager.class, StubDownloadManager.StubRequest.class, StubActivityThread.class})
public class HostSession {

	@Test
	public void run() throws Exception {
		Host.prepareDevice(System.getProperty("build", "1500"));
		Host.server().setSlow(Boolean.getBoolean("slow"));
		// Robolectric starts the activity with an intent that names only the activity, without the
		// ACTION_MAIN and CATEGORY_LAUNCHER a launcher adds.
		ActivityController<OTAUpdateActivity> controller = Robolectric.buildActivity(OTAUpdateActivity.class).setup();
		OTAUpdateActivity activity = controller.get();
		Host.settle(activity);
		System.out.println("== start\n" + Host.screen(activity));
		String steps = System.getProperty("steps", "");
		for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
			step = step.trim();
			if (step.equals("button1") || step.equals("button2") || step.equals("checkbox")) {
				int id = step.equals("button1") ? R.id.button1 : step.equals("button2") ? R.id.button2 : R.id.checkbox;
				View view = activity.findViewById(id);
				if (view.getVisibility() != View.VISIBLE) {
					System.out.println("== " + step + ": not on the screen");
					continue;
				}
				view.performClick();
			} else if (step.equals("wifi-off") || step.equals("wifi-on")) {
				Host.setWifi(step.equals("wifi-on"));
			} else if (step.startsWith("dialog:")) {
				if (!Host.tapDialogButton(step.substring("dialog:".length()))) {
					System.out.println("== " + step + ": no such dialog button");
					continue;
				}
			} else if (step.equals("boot")) {
				Host.boot();
			} else if (step.equals("alarm")) {
				if (Host.fireAlarm() == null) {
					System.out.println("== alarm: no alarm is set");
					continue;
				}
			} else if (step.startsWith("tap-notification:") || step.equals("tap-download-notification")) {
				OTAUpdateActivity opened = step.equals("tap-download-notification") ? Host.tapDownloadNotification()
						: Host.tapNotification("OTAUpdater", Integer.parseInt(step.substring("tap-notification:".length())));
				if (opened == null) {
					System.out.println("== " + step + ": nothing opens");
					continue;
				}
				activity = opened;
			} else {
				System.out.println("== " + step + ": unknown step");
				continue;
			}
			Host.settle(activity);
			System.out.println("== " + step + "\n" + Host.screen(activity) + Host.alarmsAndNotifications());
			PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
			// Under Robolectric, PowerManager.reboot only records its reason and returns, so the
			// session ends here in place of a restart.
			if (!shadowOf(pm).getRebootReasons().isEmpty()) {
				System.out.println("Device restarts, reason: " + shadowOf(pm).getRebootReasons());
				return;
			}
		}
	}
}
