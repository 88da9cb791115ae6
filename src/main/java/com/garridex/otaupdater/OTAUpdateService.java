/*
 * Runs one background update check per start request and turns its result into a notification. The
 * daily alarm starts the service with the background-check action. onStartCommand clears the web
 * cache, requires Wi-Fi and launches a DownloadInfoTask subclass. That subclass's onPostExecute
 * records the check time, decides whether to notify and stops the service. onDestroy cancels a
 * task still in flight through the shared mDownloadInfoTask field.
 */
package com.garridex.otaupdater;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.garridex.otaupdater.util.KoboSettings;
import com.garridex.otaupdater.util.OTAUpdateUtil;
import com.garridex.webrequest.WebRequester;

import java.util.Timer;

public class OTAUpdateService extends Service {

	public static final String ACTION_SHOW_AVAILABLE_UPDATE = "com.garridex.otaupdater.SHOW_AVAILABLE_UPDATE";
	public static final String ACTION_BACKGROUND_CHECK_FOR_UPDATES = "com.garridex.otaupdater.BACKGROUND_CHECK_FOR_UPDATES";

	private static final boolean DEBUG = true;
	private static final String LOG_TAG = "OTAUpdateService";

	private Context mContext;
	@SuppressWarnings("unused")
	private Notification mNotification;
	private DownloadInfoTask mDownloadInfoTask;
	private ImageInfo mImageInfo;
	@SuppressWarnings("unused")
	private Timer mTimer;
	private boolean mPeriodicCheck = false;
	private KoboSettings mSettings;
	@SuppressWarnings("unused")
	private Timer mDailyTimer;
	private final long CHECK_INTERVAL = 86400000L;

	@Override
	public void onCreate() {
		if (DEBUG)
			Log.d(LOG_TAG, "onCreate");
		mContext = getApplicationContext();
		mSettings = new KoboSettings(mContext);
		mDownloadInfoTask = null;
		mNotification = null;
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (DEBUG)
			Log.d(LOG_TAG, "onStartCommand");

		// A restarted sticky service may be handed a null intent
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_BACKGROUND_CHECK_FOR_UPDATES.equals(action)) {
			Log.d(LOG_TAG, "Starting background check for updates");
			WebRequester requester = WebRequester.getInstance();
			// Cleared before each background check, so the task starts with an empty requester
			// cache.
			requester.clearCache();

			// Without Wi-Fi no task is started and the service stops. The next alarm tries again.
			if (!OTAUpdateUtil.hasWifiConnection(this)) {
				Log.d(LOG_TAG, "No Wifi connection, exiting");
				stopSelf();
			} else {
				mDownloadInfoTask = new BackgroundDownloadInfoTask(this);
				// The config request URL becomes params[0] of doInBackground.
				mDownloadInfoTask.execute(mSettings.getConfigRequestURL());
			}
		} else {
			// Any other action, or a null intent, has nothing to do.
			stopSelf();
		}
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (DEBUG)
			Log.v(LOG_TAG, "onDestroy");

		// Cancelling with interrupt stops a check that is still running. A cancelled AsyncTask
		// does not run onPostExecute, so no notification follows.
		if (mDownloadInfoTask != null) {
			if (DEBUG)
				Log.v(LOG_TAG, "mDownloadInfoTask.cancel");
			mDownloadInfoTask.cancel(true);
		}
		if (DEBUG)
			Log.v(LOG_TAG, "onDestroy ok");
	}

	private long getTimeSincePrevCheck() {
		long prevTime = mSettings.getPrevCheckTime();
		long curTime = System.currentTimeMillis();

		return (curTime - prevTime);
	}

	private class BackgroundDownloadInfoTask extends DownloadInfoTask {

		/**
		 * Holds the context passed in, which is the service itself. It is used for resources and
		 * system services.
		 */
		private Context mContext;

		public BackgroundDownloadInfoTask(Context context) {
			super(context);
			this.mContext = context;
		}

		@Override
		protected void onPostExecute(ImageInfo imageInfo) {

			mImageInfo = imageInfo;

			NotificationManager notificationManager = (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);

			int iconId = android.R.drawable.stat_sys_download_done;
			CharSequence tickerText = null;
			CharSequence contentTitle = null;
			CharSequence contentText = null;

			ImageInfo.Error error = imageInfo.getError();
			ImageInfo.ApplicationSupportStatus status = imageInfo.getApplicationSupportStatus();

			long when = System.currentTimeMillis();

			// The previous-check time advances only on an error-free result with a known status,
			// so a failed check leaves it unchanged.
			if ((error == null) && (status != null)) {
				// Update the time of the last check only if no error
				OTAUpdateService.this.mSettings.setPrevCheckTime(when);

				switch (status) {
				// UPDATE_AVAILABLE is silenced by the don't-remind-me setting; otherwise it falls
				// through to the same notification as required and mandatory updates. NO_UPDATE
				// leaves tickerText null, so no notification is posted.
				case UPDATE_AVAILABLE:
					if (OTAUpdateService.this.mSettings.getDontRemindMe()) {
						break;
					}
					// fall through
				case UPDATE_REQUIRED:
				case UPDATE_MANDATORY:
					if (DEBUG)
						Log.d(LOG_TAG, "Found update available, notifying...");
					tickerText = this.mContext.getResources().getText(R.string.noti_update_available);
					contentTitle = this.mContext.getResources().getText(R.string.noti_update_available);
					contentText = this.mContext.getResources().getText(R.string.noti_body);
					break;
				default:
					break;
				}
			}

			if (tickerText != null) {
				OTAUpdateService.this.mNotification = new Notification(iconId, tickerText, when);

				// Required and mandatory updates get FLAG_NO_CLEAR so a clear-all does not remove
				// the notification.
				if ((status == ImageInfo.ApplicationSupportStatus.UPDATE_REQUIRED)
						|| (status == ImageInfo.ApplicationSupportStatus.UPDATE_MANDATORY)) {
					OTAUpdateService.this.mNotification.flags = Notification.FLAG_NO_CLEAR;
				}

				Intent notificationIntent = new Intent();
				notificationIntent.setAction(ACTION_SHOW_AVAILABLE_UPDATE);
				// The whole ImageInfo rides along as a Serializable extra for the activity that
				// handles ACTION_SHOW_AVAILABLE_UPDATE.
				notificationIntent.putExtra("imageInfo", imageInfo);
				PendingIntent contentIntent = PendingIntent.getActivity(this.mContext, 0, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				OTAUpdateService.this.mNotification.setLatestEventInfo(this.mContext, contentTitle, contentText,
						contentIntent);
				// The same tag and ID each time, so a later check replaces this notification
				// rather than stacking another.
				notificationManager.notify(KoboSettings.NOTIFICATION_TAG, KoboSettings.NOTI_UPDATE_AVAILABLE_ID,
						OTAUpdateService.this.mNotification);
			}

			// Stops the service after every result, whether or not it notified, so each alarm
			// start performs exactly one check.
			stopSelf();
		}
	}
}
