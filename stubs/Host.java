/*
 * The host's part of a run under Robolectric, for the start and the tests: the device (its Wi-Fi,
 * a numeric firmware build, the server setting that points the app at the stand-in update server,
 * bindService wired to the real OTAUpdateBoundService) and its screen (what it shows, and waiting
 * for the app's work). None of the app's own work is done here.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garridex.otaupdater.OTAUpdateActivity;
import com.garridex.otaupdater.OTAUpdateBoundService;
import com.garridex.otaupdater.OTAUpdateService;
import com.garridex.otaupdater.R;
import com.garridex.util.KoboDebugUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.function.BooleanSupplier;

public class Host {
	private static UpdateServer sServer;

	/** The stand-in update server, started once per process. */
	public static synchronized UpdateServer server() throws Exception {
		if (sServer == null) {
			sServer = new UpdateServer();
		}
		return sServer;
	}

	/** Firmware 4.2.&lt;build&gt;, Wi-Fi on, the app pointed at the server, bindService wired. */
	public static void prepareDevice(String build) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.System.putString(app.getContentResolver(), KoboDebugUtils.SETTING_SERVER_ADDRESS, server().getAddress());
		server().setSlow(false);
		server().setBroken(false);
		ShadowBuild.setVersionIncremental(build);
		ShadowSystemProperties.override("ro.build.release.version_number", "4.2");
		setWifi(true);
		OTAUpdateBoundService service = Robolectric.setupService(OTAUpdateBoundService.class);
		IBinder binder = service.onBind(new Intent(app, OTAUpdateBoundService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OTAUpdateBoundService.class), binder);
	}

	public static void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi NetworkInfo changes. Unlike on a device, no connectivity broadcast is
		// sent, so the app notices only when it next asks ConnectivityManager.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The device has finished booting. */
	public static void boot() {
		// On a device only the system sends ACTION_BOOT_COMPLETED; here the app sends it itself,
		// and idling the main looper delivers it.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next alarm goes off, and the service it names is started; null when none is set. */
	public static OTAUpdateService fireAlarm() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		if (alarm == null) {
			return null;
		}
		// The alarm goes off at once, whatever its trigger time.
		alarm.operation.send();
		Intent service;
		do {
			service = shadowOf(app()).getNextStartedService();
		} while (service != null && !new ComponentName(app(), OTAUpdateService.class).equals(service.getComponent()));
		if (service == null) {
			throw new IllegalStateException("the alarm started no " + OTAUpdateService.class.getName());
		}
		// A fresh service is built for each alarm and started with start ID 1, whereas a device
		// reuses a running service and numbers its starts.
		return Robolectric.buildService(OTAUpdateService.class, service).create().startCommand(0, 1).get();
	}

	public static StatusBarNotification notification(String tag, int id) {
		for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
			if (posted.getId() == id && tag.equals(posted.getTag())) {
				return posted;
			}
		}
		return null;
	}

	/** Taps the notification and opens the screen it starts; null when nothing opens. */
	public static OTAUpdateActivity tapNotification(String tag, int id) throws Exception {
		StatusBarNotification posted = notification(tag, id);
		if (posted == null) {
			return null;
		}
		// Unlike the status bar, this leaves the notification posted, even one with
		// FLAG_AUTO_CANCEL.
		posted.getNotification().contentIntent.send();
		return openStartedActivity();
	}

	/** Taps the DownloadManager's own notification of the newest download. */
	public static OTAUpdateActivity tapDownloadNotification() {
		Intent click = new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).setPackage(app().getPackageName());
		// Names only the newest download, whichever notification a user would tap.
		click.putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {StubDownloadManager.newestId()});
		app().sendBroadcast(click);
		shadowOf(Looper.getMainLooper()).idle();
		return openStartedActivity();
	}

	private static OTAUpdateActivity openStartedActivity() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null && app().getPackageManager().resolveActivity(intent, 0) == null) {
			return null;
		}
		// a copy: the started intent may be a pending intent's own, which opening must not change
		return Robolectric.buildActivity(OTAUpdateActivity.class, new Intent(intent)).setup().get();
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The alarms and notifications that are set. */
	public static String alarmsAndNotifications() {
		StringBuilder out = new StringBuilder();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			out.append("Alarm: type ").append(alarm.getType()).append(", in ")
					.append((alarm.getTriggerAtMs() - System.currentTimeMillis() + 500) / 1000).append(" s, every ")
					.append(alarm.getIntervalMs() / 1000).append(" s, starts ")
					.append(shadowOf(alarm.operation).getSavedIntent()).append('\n');
		}
		for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
			Notification n = posted.getNotification();
			Intent opens = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
			out.append("Notification ").append(posted.getTag()).append('/').append(posted.getId()).append(": ")
					.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" - ")
					.append(n.extras.getCharSequence(Notification.EXTRA_TEXT))
					.append((n.flags & Notification.FLAG_NO_CLEAR) != 0 ? " (can't be cleared)" : " (can be cleared)")
					.append(", tap opens ").append(opens == null ? "nothing" : opens.getAction())
					.append(opens != null && opens.hasExtra("imageInfo") ? " with imageInfo" : "").append('\n');
		}
		return out.toString();
	}

	/** Runs the main thread's work until the condition holds; false after the timeout. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Waits until the screen, apart from progress figures, has stayed the same for two seconds. */
	public static void settle(Activity activity) {
		final String[] last = {""};
		final long[] since = {System.currentTimeMillis()};
		idleUntil(() -> {
			String now = screen(activity, false);
			if (!now.equals(last[0])) {
				last[0] = now;
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] > 2000;
		}, 120000);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The dialog on top, if one is showing. */
	public static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Taps the dialog's button with this text; false when there is none. */
	public static boolean tapDialogButton(String label) {
		AlertDialog dialog = dialog();
		for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
			Button button = dialog == null ? null : dialog.getButton(which);
			if (button != null && button.getVisibility() == View.VISIBLE && label.contentEquals(button.getText())) {
				button.performClick();
				return true;
			}
		}
		return false;
	}

	public static String screen(Activity activity) {
		return screen(activity, true);
	}

	private static String screen(Activity activity, boolean withProgress) {
		StringBuilder out = new StringBuilder();
		if (activity.isFinishing()) {
			return "(the update screen has closed)\n";
		}
		out.append("Title: ").append(text(activity, R.id.progress_view_title)).append('\n');
		out.append("Text: ").append(text(activity, R.id.progress_view_text)).append('\n');
		if (shown(activity, R.id.progress_bar_circular)) {
			out.append("Progress: (spinner)\n");
		}
		if (shown(activity, R.id.progress_bar_horizontal) && withProgress) {
			out.append("Progress: ").append(((ProgressBar) activity.findViewById(R.id.progress_bar_horizontal)).getProgress())
					.append("% [").append(text(activity, R.id.progress_bar_text1)).append("] [")
					.append(text(activity, R.id.progress_bar_text2)).append("]\n");
		}
		if (shown(activity, R.id.release_note_container)) {
			out.append("Release note: ").append(text(activity, R.id.release_note).trim()).append('\n');
		}
		if (shown(activity, R.id.checkbox)) {
			CheckBox box = activity.findViewById(R.id.checkbox);
			out.append("checkbox: [").append(box.isChecked() ? "x" : " ").append("] ").append(box.getText()).append('\n');
		}
		for (int id : new int[] {R.id.button1, R.id.button2}) {
			if (shown(activity, id)) {
				out.append(id == R.id.button1 ? "button1: " : "button2: ").append(text(activity, id)).append('\n');
			}
		}
		AlertDialog dialog = dialog();
		if (dialog != null) {
			out.append("Dialog: ").append(shadowOf(dialog).getTitle()).append(" - ").append(shadowOf(dialog).getMessage());
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					out.append(" [").append(button.getText()).append(']');
				}
			}
			out.append('\n');
		}
		return out.toString();
	}
}
