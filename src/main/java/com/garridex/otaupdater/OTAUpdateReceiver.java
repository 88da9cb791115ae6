/*
 * Reacts to three broadcasts: boot completion, a finished download and a click on a download
 * notification. On boot it records a firmware change for analytics and drops the stored image
 * download ID once the download manager reports it finished or failed. It then arms a daily alarm
 * that starts OTAUpdateService with its background-check action. A finished download is matched
 * against that stored ID before a success or error notification is posted, and a click for the
 * same ID opens the download view. The download ID stored in settings is the shared state tying
 * these paths together.
 */
package com.garridex.otaupdater;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.garridex.ostracking.Analytics;
import com.garridex.otaupdater.util.DownloadableItem;
import com.garridex.otaupdater.util.KoboSettings;
import com.garridex.otaupdater.util.OTAUpdateUtil;

import java.util.HashMap;

/**
 * Schedules the periodic check for an OTA image update and handles the image download broadcasts.
 * 
 */
public class OTAUpdateReceiver extends BroadcastReceiver {

	/**
	 * Request code of the alarm PendingIntent. Reusing it on every boot makes the intent match the
	 * earlier one, so setRepeating replaces that alarm instead of adding a second.
	 */
	private static final int UPDATE_RECEIVER_ID = 1;

	/**
	 * Action started when the image download notification is clicked.
	 */
	public static final String ACTION_VIEW_DOWNLOAD = "com.garridex.otaupdater.VIEW_DOWNLOAD";

	/**
	 * Action to start the Android system update settings activity.
	 */
	public static final String ACTION_SYSTEM_UPDATE_SETTINGS = "android.settings.SYSTEM_UPDATE_SETTINGS";

	private final static String LOG_TAG = "OTAUpdateReceiver";
	private final static boolean DEBUG = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		KoboSettings settings = new KoboSettings(context);

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

			// Runs first on boot, so a firmware change is reported once per new version.
			verifyUpgrade(context);

			Analytics.setCustomVariable(context, 1, "AppVersion", Build.DISPLAY, 1);

			// Check to see if there's an image that was previously downloaded
			// that got interrupted.
			DownloadableItem imageDownloadStatus = settings.getImageDownload();
			
			if (imageDownloadStatus != null) {

				long downloadId = imageDownloadStatus.getID();

				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				
				Cursor c = dm.query(query);
				if (c.moveToFirst()) {
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int status = c.getInt(columnIndex);

					// Only terminal states clear the stored ID. Pending, running or paused
					// downloads keep it, so their later completion broadcast still matches.
					switch (status) {
					case DownloadManager.STATUS_SUCCESSFUL:
					case DownloadManager.STATUS_FAILED:
						if (DEBUG) {
							Log.d(LOG_TAG, "Clearing out old download ID");
						}
						settings.setImageDownload(null);
						
						break;
					default:
						break;
					}
				}
				c.close();
			}
			

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			Intent i = new Intent(context, OTAUpdateService.class);
			i.setAction(OTAUpdateService.ACTION_BACKGROUND_CHECK_FOR_UPDATES);
			// The alarm fires first 90,000 ms (90 s) after boot and then every 86,400,000 ms (24
			// h). RTC_WAKEUP wakes the device when it fires.
			PendingIntent pi = PendingIntent.getService(context, UPDATE_RECEIVER_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);

			// Every day, starting 90 seconds after boot
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 90000L, AlarmManager.INTERVAL_DAY, pi);
		}
		else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();

			// Without a stored download there is nothing to match, so every completion is ignored.
			DownloadableItem imageDownloadStatus = settings.getImageDownload();
			if (imageDownloadStatus != null) {

				Bundle extras = intent.getExtras();
				// Bundle.getLong yields 0 when the key is missing, and 0 never equals a positive
				// stored ID.
				long receivedIntentId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
				long downloadId = imageDownloadStatus.getID();

				if (DEBUG) {
					Log.d(LOG_TAG, "Download complete for ID: " + receivedIntentId);
					Log.d(LOG_TAG, "ID that we're monitoring for: " + downloadId);
				}

				// Avoid any unrelated download that happened to complete at the same time.
				if (downloadId > 0 && downloadId == receivedIntentId) {

					query.setFilterById(downloadId);
					Cursor c = dm.query(query);

					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int status = c.getInt(columnIndex);

						// The defaults describe a finished download. Only STATUS_FAILED swaps in
						// the error icon and ticker; any other status keeps the defaults.
						int iconId = android.R.drawable.stat_sys_download_done;
						CharSequence tickerText = context.getResources().getText(R.string.noti_downloaded);
						CharSequence contentText = context.getResources().getText(R.string.noti_body);

						switch (status) {
						case DownloadManager.STATUS_SUCCESSFUL:
							if (DEBUG) {
								Log.d(LOG_TAG, "Download reported as successful");
							}
							break;
						case DownloadManager.STATUS_FAILED:
							if (DEBUG) {
								Log.e(LOG_TAG, "Download failed!");
							}
							iconId = android.R.drawable.stat_notify_error;
							tickerText = context.getResources().getText(R.string.noti_error);
							contentText = context.getResources().getText(R.string.noti_body);
							break;
						default:
							break;
						}
						
						NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

						long when = System.currentTimeMillis();
						Notification notification = new Notification(iconId, tickerText, when);
						
						Intent notificationIntent = new Intent();
						// Tapping the notification opens the system update settings screen.
						notificationIntent.setAction(ACTION_SYSTEM_UPDATE_SETTINGS);
						PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notificationIntent, 0);
	
						notification.setLatestEventInfo(context, tickerText, contentText, contentIntent);
						// Its own ID keeps this separate from the update-available notification, so
						// neither replaces the other.
						notificationManager.notify(KoboSettings.NOTIFICATION_TAG, KoboSettings.NOTI_UPDATE_COMPLETE_ID, notification);
					}
					c.close();
				}
			}
		}
		else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action))
		{
			
			DownloadableItem imageDownloadStatus = settings.getImageDownload();
			if (imageDownloadStatus != null) {	
		        Bundle extras = intent.getExtras();
		        // -1 stands for a click broadcast that names no download, which is treated as
		        // belonging to the stored download.
		        long receivedNotificationIntentId = -1;
		        long downloadId = imageDownloadStatus.getID();
				
		        // The platform names the clicked downloads in EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS.
		        long[] clickedIds = (extras == null) ? null : extras.getLongArray(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
		        if (clickedIds != null && clickedIds.length > 0)
		        	receivedNotificationIntentId = clickedIds[0];

		        if (receivedNotificationIntentId == -1
		        		|| downloadId == receivedNotificationIntentId)
				{
					Intent viewUpdateIntent = new Intent();
					viewUpdateIntent.setAction(ACTION_VIEW_DOWNLOAD);
					// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
					// receiver context, not from an activity.
					viewUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(viewUpdateIntent);
				}
			}
		}
	}

	/**
	 * Compares the running firmware with the last one recorded. Any difference, including no
	 * recorded version yet, sends one analytics event and stores the current version, so the next
	 * boot stays quiet.
	 */
	private void verifyUpgrade(Context context) {
		String curVersion = OTAUpdateUtil.getCurrentFirmwareVersion();
		String lastVersion = OTAUpdateUtil.getLastKnownFirmwareVersion();
		if (!curVersion.equals(lastVersion)) {
			HashMap<String, String> attr = new HashMap<String, String>();
			attr.put("UpdatedFirmware", curVersion);
			attr.put("CurrentFirmware", lastVersion);
			Analytics.trackGenericEvent(context, "SettingsUpdateFirmware", attr, null);
			OTAUpdateUtil.setLastKnownFirmwareVersion(curVersion);
		}
	}
}
