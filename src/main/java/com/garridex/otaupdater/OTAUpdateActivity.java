/*
 * Runs the on-device system image update screen. On each resume it reads the saved download record
 * from KoboSettings and turns it into a progress percentage. It then shows a status screen, binds
 * to OTAUpdateBoundService to follow a running download, or shows an update passed in with the
 * intent. Requests go to the service as numbered Messages carrying a Bundle. Replies arrive in
 * IncomingHandler, which stores the returned download record and redraws through updateDialog or
 * processImageInfo. Every screen is drawn by prepareView, and onServiceConnected chooses its first
 * request from mProgressPct and mImageInfo, so those must be set before doBind.
 */
package com.garridex.otaupdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.garridex.otaupdater.util.DownloadableItem;
import com.garridex.otaupdater.util.KoboSettings;
import com.garridex.otaupdater.util.OTAUpdateUtil;
import com.garridex.util.Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Vector;

public class OTAUpdateActivity extends Activity {

	private static final String LOG_TAG = "OTAUpdateActivity";

	/**
	 * Gates only the Log.d calls; error paths log through Log.e whether or not it is set.
	 */
	private static final boolean DEBUG = true;

	/**
	 * onResume checks for this action only when no download is recorded, and then shows the
	 * serializable "imageInfo" extra instead of the status screen.
	 */
	public static final String ACTION_SHOW_AVAILABLE_UPDATE
	= "com.garridex.otaupdater.SHOW_AVAILABLE_UPDATE";

	/**
	 * Reboot reason that starts the device in recovery mode
	 */
	public static final String RECOVERY_MODE = "recovery";

	/**
	 * Reason passed when an error screen has no more specific code; the one-argument prepareView
	 * defaults to it.
	 */
	private static final int GENERAL_ERROR_REASON_CODE = 1;

	/**
	 * Static and incremented on every outgoing message, so the arg1 request numbers keep rising
	 * across activity instances in the same process.
	 */
	private static int sRequestNumber = 1;

	/**
	 * Divisor that turns the record's total byte count into the megabyte figure on the downloading
	 * screen.
	 */
	private static final int BYTES_PER_MB = 1048576;

	/**
	 * A percentage equal to this counts as downloaded; 0 to 99 counts as in progress.
	 */
	private static final int MAX_DOWNLOAD_PCT = 100;

	/**
	 * ID of the screen most recently requested through prepareView.
	 */
	private int mDialogID;
	/**
	 * -1 means no running or finished download, 0 to 99 in progress, 100 downloaded; set by
	 * updateDownloadStatus and read by onResume and onServiceConnected.
	 */
	private int mProgressPct = -1;
	private float mDownloadSize = 0;
	/**
	 * Launch intent kept from onCreate so onResume can test its action and read its extra.
	 */
	private Intent mIntent;
	/**
	 * Update description from a check reply or from the intent; while null,
	 * onServiceConnected asks for a check and startDownload returns without doing anything.
	 */
	private ImageInfo mImageInfo;
	private KoboSettings mSettings;
	private UIHelper mUIHelper;

	/**
	 * Set as replyTo on every request, so the service's answers come back to IncomingHandler.
	 */
	private Messenger mIncomingMessenger = new Messenger(new IncomingHandler());

	/**
	 * Built from the binder in onServiceConnected and cleared on disconnect; requests can only be
	 * sent while it holds a messenger.
	 */
	private Messenger mOutgoingMessenger = null;

	/**
	 * Becomes true in onServiceConnected, not when bindService is called; startDownload,
	 * cancelDownload and ListenerCheck message the service directly only while it is true.
	 */
	private boolean mIsBound = false;

	/**
	 * Sent to the service as "monitorToCompletion"; set when following a running download or when
	 * the user starts one, and cleared by doUnbind.
	 */
	private boolean mMonitorToCompletion = false;

	/**
	 * Handler created without a Looper, so replies are handled on the thread that built the
	 * activity, where the UI calls below are made.
	 */
	public class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Every reply is gated on Wi-Fi first: losing it drops the binding and shows the
			// no-Wi-Fi error, whatever the reply held.
			if (!OTAUpdateUtil.hasWifiConnection(OTAUpdateActivity.this)){
				doUnbind();
				prepareView(R.id.DIALOG_ERROR_NO_WIFI);
				return;
			}
			// These -1 defaults remain when obj is not a Bundle, so the error and success tests
			// below then see -1.
			int status = -1;
			int reason = -1;
			//bytesSoFar and totalBytes are read but unused here
			long bytesSoFar = 0l;
			long totalBytes = 0l;
			int progress = 0;
			String imageDownloadString = null;
			// The shared fields come from every Bundle reply; a serialized download record
			// replaces the stored one before the switch, so the redraws below read the service's
			// latest state.
			if (msg.obj != null && msg.obj instanceof Bundle){
				Bundle b = ((Bundle)msg.obj);
				long imageDownloadID = b.getLong("imageDownloadID");
				imageDownloadString = b.getString("imageDownload");
				status = b.getInt("status");
				reason = b.getInt("reason");
				progress = b.getInt("progress");
				bytesSoFar = b.getLong("bytesSoFar");
				totalBytes = b.getLong("totalBytes");

				if (imageDownloadString != null){
					DownloadableItem item = DownloadableItem.fromString(imageDownloadString);
					mSettings.setImageDownload(item);
				}
			}
			switch (msg.what) {
			case OTAUpdateBoundService.MSG_RESPONSE_CHECK_FOR_UPDATES: // immediate update check
				if (msg.obj != null && msg.obj instanceof Bundle){
					Bundle b = ((Bundle)msg.obj);
					mImageInfo = new ImageInfo();
					mImageInfo.setVersion(b.getString("version")); 
					mImageInfo.setApplicationSupportStatus(b.getInt("applicationSupportStatus")); 
					mImageInfo.setDownloadURL(b.getString("imageDownloadUrl"));
					mImageInfo.setReleaseNoteURL(b.getString("releaseNoteUrl"));

					// An error status on a check reply maps the known reasons to specific errors
					// and any other value to GENERAL. For example, REASON_SERVER_DOWN gives
					// SERVER_DOWN, which processImageInfo still shows as the general error.
					if (status == DownloadableItem.DL_STATUS_ERROR){
						switch (reason){
						case DownloadableItem.REASON_NO_CONNECTION:
							mImageInfo.setError(ImageInfo.Error.NO_CONNECTION);
							break;
						case DownloadableItem.REASON_NO_AFFILIATE:
							mImageInfo.setError(ImageInfo.Error.NO_AFFILIATE);
							break;
						case DownloadableItem.REASON_NO_CONFIGURATION:
							mImageInfo.setError(ImageInfo.Error.NO_CONFIGURATION);
							break;
						case DownloadableItem.REASON_SERVER_DOWN:
							mImageInfo.setError(ImageInfo.Error.SERVER_DOWN);
							break;
						case DownloadableItem.REASON_PLATFORM_UNSUPPORTED:
							mImageInfo.setError(ImageInfo.Error.UNSUPPORTED_PLATFORM);
							break;
						default:
							mImageInfo.setError(ImageInfo.Error.GENERAL);
							break;
						}
					}
					// A check the user cancelled no longer owns the screen.
					if (mDialogID == R.id.DIALOG_CHECKING) {
						processImageInfo();
					}
				}
				break;
			case OTAUpdateBoundService.MSG_RESPONSE_BEGIN_DOWNLOAD: // start download
				if (msg.obj != null && msg.obj instanceof Bundle){
					updateDialog();
				}
				break;
			case OTAUpdateBoundService.MSG_RESPONSE_CANCEL_DOWNLOAD: // cancel download
				if (msg.obj != null && msg.obj instanceof Bundle){
					// A successful cancel reply leaves the current screen alone; any other status
					// redraws from the stored record.
					if (status != DownloadableItem.DL_STATUS_SUCCESSFUL){
						updateDialog();
					}
				}
				break;
			case OTAUpdateBoundService.MSG_RESPONSE_GET_DOWNLOAD_STATUS: // monitor image download
				if (msg.obj != null && msg.obj instanceof Bundle){
					// The percentage is recomputed before redrawing, so the downloading screen
					// shows the byte counts the reply just stored.
					updateDownloadStatus();
					updateDialog();
				}
				break;
			case OTAUpdateBoundService.MSG_RESPONSE_PROCESS_DOWNLOAD: // download completion
				if (msg.obj != null && msg.obj instanceof Bundle){
					updateDownloadStatus(); 
					updateDialog();
				}
				break;
			default:
				// Unrecognised message codes go to the base Handler.
				super.handleMessage(msg);
			}

		}
	}

	/**
	 * Tags the request with the next request number and the reply messenger; a null bundle is
	 * replaced so the service always finds a Bundle in obj. A RemoteException is only logged, and
	 * the request is not retried.
	 */
	private void sendMessage(int messageID, Bundle b){
		try {
			Message m = Message.obtain(null, messageID);
			m.arg1 = sRequestNumber++;
			m.replyTo = mIncomingMessenger;
			if (b == null){
				b = new Bundle();
			}
			m.obj = b;
			mOutgoingMessenger.send(m);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Remote exception on bound service connection", e);
		}
	}

	/**
	 * BIND_AUTO_CREATE starts the service if needed; the first request is sent from
	 * onServiceConnected, not here.
	 */
	private void doBind() {
		if (!mIsBound){
			Log.d(LOG_TAG, "Binding");
			bindService(new Intent(this, OTAUpdateBoundService.class), mConnection, Context.BIND_AUTO_CREATE);
			//mIsBound set to true when connection to service completed
		}
	}

	private void doUnbind(){
		if (mIsBound){
			Log.d(LOG_TAG, "Unbinding");
			// Cleared so the next binding monitors only if onServiceConnected decides to again.
			mMonitorToCompletion = false;
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (DEBUG){
				Log.d(LOG_TAG, "Service connected");
			}
			mOutgoingMessenger = new Messenger(service);
			mIsBound = true;
			// Chooses the first request: progress 0 to 99 asks for the download status with
			// monitoring on, exactly 100 asks to process the download, and otherwise it is a check
			// when there is no ImageInfo or a download when there is. For example, -1 with
			// ImageInfo set, after the user taps update now, starts the download.
			int msg = OTAUpdateBoundService.MSG_REQUEST_BEGIN_DOWNLOAD;
			if (mProgressPct >= 0 && mProgressPct < MAX_DOWNLOAD_PCT){
				msg = OTAUpdateBoundService.MSG_REQUEST_GET_DOWNLOAD_STATUS;
				mMonitorToCompletion = true;
			} else if (mProgressPct == MAX_DOWNLOAD_PCT){
				msg = OTAUpdateBoundService.MSG_REQUEST_PROCESS_DOWNLOAD;
			} else if (mImageInfo == null){
				msg = OTAUpdateBoundService.MSG_REQUEST_CHECK_FOR_UPDATES;
			}
			// With a stored record the service gets its ID and URL; without one it gets the
			// ImageInfo URL, if known, plus the imageOnly flag.
			DownloadableItem item = mSettings.getImageDownload();

			Bundle b = new Bundle();
			if (item != null){
				b.putLong("imageDownloadID", item.getID());
				b.putString("imageDownloadURL", item.getURL());
				b.putBoolean("monitorToCompletion", mMonitorToCompletion);
				b.putBoolean("includeImageDownload", true);
			} else {
				if (mImageInfo != null){
					b.putString("imageDownloadURL", mImageInfo.getDownloadURL());
				}
				b.putBoolean("includeImageDownload", true);
				b.putBoolean("imageOnly", true);
				b.putBoolean("monitorToCompletion", mMonitorToCompletion);
			}
			sendMessage(msg, b);
		}
		public void onServiceDisconnected(ComponentName className) {
			mOutgoingMessenger = null;
			if (DEBUG){
				Log.d(LOG_TAG, "Service disconnected");
			}
		}
	};

	/**
	 * Only setup happens here; all state decisions are left to onResume so they run again each
	 * time the activity returns to the foreground.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (DEBUG) {
			Log.d(LOG_TAG, "onCreate() " + this);
		}
		super.onCreate(savedInstanceState);
		mSettings = new KoboSettings(this);

		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress_view);
		mUIHelper = new UIHelper(this);
		mIntent = getIntent();

	}

	@Override
	protected void onResume() {
		if (DEBUG) {
			Log.d(LOG_TAG, "onResume()");
		}
		super.onResume();

		if (!OTAUpdateUtil.hasWifiConnection(this)){
			prepareView(R.id.DIALOG_ERROR_NO_WIFI);
			return;
		}

		//check if download already in progress and if so, display a dialog

		updateDownloadStatus();
		DownloadableItem item = mSettings.getImageDownload();
		if (DEBUG) {
			Log.d(LOG_TAG, "Reported progress on startup is: " + mProgressPct);
		}
		if (mProgressPct >= 0 && mProgressPct < MAX_DOWNLOAD_PCT){
			//download in progress, monitor to completion
			if (DEBUG) {
				Log.d(LOG_TAG, "Download in progress, monitoring it");
			}
			doBind();
		} else {
			// An ID of 0 counts as no download; AlertListenerRestartDownload resets the ID to 0 in
			// the same way.
			if (item != null && item.getID() != 0){
				if (DEBUG) {
					Log.d(LOG_TAG, "Download done or error, show a dialog");
				}

				//display dialog

				updateDialog();
				if (mProgressPct == MAX_DOWNLOAD_PCT){
					//download done

					if (DEBUG) {
						Log.d(LOG_TAG, "Download done");
					}
					// Downloaded but not yet processed, so the binding is kept to receive the
					// completion reply that moves the record to PROCESSING_COMPLETE.
					if (item.getState() != DownloadableItem.ProgressState.PROCESSING_COMPLETE){
						if (DEBUG) {
							Log.d(LOG_TAG, "Download not yet verified");
						}
						// bind to wait for verification
						doBind(); 
					} else {
						if (DEBUG) {
							Log.d(LOG_TAG, "Download verified");
						}
						updateDialog();
					}
				}

			} else {
				if (ACTION_SHOW_AVAILABLE_UPDATE.equals(mIntent.getAction())){

					if (DEBUG) {
						Log.d(LOG_TAG, "Showing available update");
					}
					//show the update info passed along with the intent
					mImageInfo = (ImageInfo)mIntent.getSerializableExtra("imageInfo");
					if (mImageInfo != null){
						processImageInfo();
					}

				} else {
					if (DEBUG) {
						Log.d(LOG_TAG, "Showing update status");
					}
					prepareView(R.id.DIALOG_UPDATE_STATUS);
				}
			}
		}


	}

	@Override
	protected void onPause() {
		if (DEBUG) {
			Log.d(LOG_TAG, "onPause()");
		}
		// The binding lives only while the activity is in the foreground; onResume binds again if
		// a download is still running.
		doUnbind();
		super.onPause();
	}

	/**
	 * An error takes priority over the support status; every error except NO_CONNECTION shows the
	 * general error with code 1. When both are null the screen is left as it is.
	 */
	private void processImageInfo() {
		ImageInfo.Error error = mImageInfo.getError();
		ImageInfo.ApplicationSupportStatus applicationSupportStatus = mImageInfo.getApplicationSupportStatus();
		List<DownloadableItem> affiliateDownloads = mSettings.getAffiliateDownloads();
		if (error != null){ 
			switch (error){
			case SERVER_DOWN:
			case NO_AFFILIATE:
			case NO_CONFIGURATION:
			case UNSUPPORTED_PLATFORM:
			case GENERAL:
				//all of these show the general error
				Log.e(LOG_TAG, "ImageInfo failed with code: " + error);
				prepareView(R.id.DIALOG_ERROR_GENERAL, GENERAL_ERROR_REASON_CODE);
				break;
			case NO_CONNECTION:
				prepareView(R.id.DIALOG_ERROR_NO_CONNECTION);
			default:
			}
		} else if (applicationSupportStatus != null){
			switch (applicationSupportStatus){
			case NO_UPDATE:
				//pending affiliate downloads still have to be installed
				if (affiliateDownloads != null && affiliateDownloads.size() > 0){
					prepareView(R.id.DIALOG_UPDATE_MANDATORY);
				} else {
					prepareView(R.id.DIALOG_UP_TO_DATE);
				}
				break;
			case UPDATE_AVAILABLE: 
				prepareView(R.id.DIALOG_UPDATE_AVAILABLE);
				break;
			case UPDATE_REQUIRED:
				prepareView(R.id.DIALOG_UPDATE_REQUIRED);
				break;
			case UPDATE_MANDATORY:
				prepareView(R.id.DIALOG_UPDATE_MANDATORY);
				break;
			default:
				break;
			}
		}
	}

	private void prepareView(int dialogID) {
		prepareView(dialogID, GENERAL_ERROR_REASON_CODE);
	}
	private void prepareView(int dialogID, int reason) {
		// make sure we are on the ui thread when calling this method
		mDialogID = dialogID;
		switch(dialogID){

		case R.id.DIALOG_UPDATE_STATUS:
			// Shows the stored last-check time without updating it.
			String time = DateFormat.getTimeFormat(this).format(mSettings.getPrevCheckTime());
			mUIHelper.setTitle(getString(R.string.check_for_updates));
			mUIHelper.setContent(getString(R.string.last_checked,time));
			mUIHelper.hideProgressBar();
			mUIHelper.hideReleaseNote();
			mUIHelper.enableButton1(R.string.check_now, ListenerCheck());
			mUIHelper.hideButton2();
			mUIHelper.hideCheckBox();
			break;
		case R.id.DIALOG_CHECKING:
			mUIHelper.setTitle(getString(R.string.checking_title));
			mUIHelper.setContent(getString(R.string.checking_body,Utils.getProductName()));
			mUIHelper.showProgressBar(UIHelper.ProgressType.CIRCULAR);
			mUIHelper.hideReleaseNote();
			mUIHelper.enableButton1(R.string.cancel, ListenerCancelDownloadAndReload());
			mUIHelper.hideButton2(); 
			mUIHelper.hideCheckBox();
			break;
		case R.id.DIALOG_UP_TO_DATE:
			// Up-to-date, available, required and mandatory results all record now as the last
			// check time, which the status screen later shows.
			mSettings.setPrevCheckTime(System.currentTimeMillis());
			String checkTime = DateFormat.getTimeFormat(this).format(mSettings.getPrevCheckTime());
			mUIHelper.setTitle(getString(R.string.up_to_date_title));
			mUIHelper.setContent(getString(R.string.last_checked, checkTime));
			mUIHelper.hideProgressBar();
			mUIHelper.hideReleaseNote();
			mUIHelper.enableButton1(R.string.check_now, ListenerCheck());
			mUIHelper.hideButton2();
			mUIHelper.hideCheckBox();
			break;
		case R.id.DIALOG_UPDATE_AVAILABLE:
			mSettings.setPrevCheckTime(System.currentTimeMillis());
			// Clears the update-available notification, starts a monitored download,
			// and saves the "don't show again" choice.
			final View.OnClickListener okListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
            		NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationMgr.cancel(KoboSettings.NOTIFICATION_TAG, KoboSettings.NOTI_UPDATE_AVAILABLE_ID);
                    startDownload(true);
					boolean isChecked = mUIHelper.isCheckBoxChecked();
					mSettings.setDontRemindMe(isChecked);
				}
			};
			final View.OnClickListener cancelListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
            		NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationMgr.cancel(KoboSettings.NOTIFICATION_TAG, KoboSettings.NOTI_UPDATE_AVAILABLE_ID);
					boolean isChecked = mUIHelper.isCheckBoxChecked();
					mSettings.setDontRemindMe(isChecked);
					finish();
				}
			};
			// The release note is fetched in the background because it may come from a file or
			// through OTAUpdateUtil; the screen is only filled in onPostExecute, on the UI thread,
			// so the previous content shows until then.
			AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					return getReleaseNote(params[0]);
				}

				@Override
				protected void onPostExecute(String result) {
					mUIHelper.setTitle(getString(R.string.update_available_title));
					mUIHelper.setContent(getString(R.string.update_available_body, Utils.getProductName()));
					mUIHelper.hideProgressBar();
					if (!TextUtils.isEmpty(result)) {
						mUIHelper.showReleaseNote(result);
					}
					mUIHelper.enableButton1(R.string.cancel, cancelListener);
					mUIHelper.enableButton2(R.string.update_now, okListener);
					mUIHelper.enableCheckBox(R.string.dont_show_again, mSettings.getDontRemindMe());
					super.onPostExecute(result);
				}
			};
			// mImageInfo must be set here; this screen is reached from processImageInfo, which
			// reads it first.
			asyncTask.execute(mImageInfo.getReleaseNoteURL());
			break;
		case R.id.DIALOG_UPDATE_REQUIRED:
		case R.id.DIALOG_UPDATE_MANDATORY: 
			mSettings.setPrevCheckTime(System.currentTimeMillis());
			// Unlike the available screen, required and mandatory updates offer a single
			// update-now button, with no cancel and no "don't remind" box.
			asyncTask = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					return getReleaseNote(params[0]);
				}

				@Override
				protected void onPostExecute(String result) {
					mUIHelper.setTitle(getString(R.string.update_available_title));
					mUIHelper.setContent(getString(R.string.update_available_body, Utils.getProductName()));
					mUIHelper.hideProgressBar();
					if (!TextUtils.isEmpty(result)) {
						mUIHelper.showReleaseNote(result);
					}
					mUIHelper.enableButton1(R.string.update_now, ListenerStartDownload());
					mUIHelper.hideButton2();
					mUIHelper.hideCheckBox();
				}
			};
			asyncTask.execute(mImageInfo.getReleaseNoteURL());
			break;
		case R.id.DIALOG_DOWNLOADING:
			mUIHelper.setTitle(getString(R.string.downloading_fore_title));
			mUIHelper.setContent(getString(R.string.downloading_fore_body,Utils.getProductName()));
			mUIHelper.showProgressBar(UIHelper.ProgressType.HORIZONTAL);
			// For example, 52428800 total bytes gives mDownloadSize 50.0, and 13107200 bytes so
			// far gives 25 percent on the bar and label.
			mUIHelper.setProgress(getString(R.string.update_size, mDownloadSize),
					getString(R.string.downloading_pct, mProgressPct), mProgressPct);
			mUIHelper.hideReleaseNote();
			mUIHelper.enableButton1(R.string.cancel, ListenerCancelDownloadAndReload());
			mUIHelper.hideButton2();
			mUIHelper.hideCheckBox();
			break;
		case R.id.DIALOG_DOWNLOADED:
			mUIHelper.setTitle(getString(R.string.verifying_title));
			mUIHelper.setContent(getString(R.string.verifying_body));
			mUIHelper.showProgressBar(UIHelper.ProgressType.CIRCULAR);
			mUIHelper.hideReleaseNote();
			mUIHelper.enableButton1(R.string.cancel, ListenerCancelDownloadAndReload());
			mUIHelper.hideButton2();
			mUIHelper.hideCheckBox();
			break;
		case R.id.DIALOG_DOWNLOAD_VERIFIED:
			final View.OnClickListener rebootListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					// Reboots with the recovery reason, which needs the platform's reboot
					// permission.
					pm.reboot(RECOVERY_MODE);
				}
			};
			mUIHelper.setTitle(getString(R.string.downloaded_title));
			mUIHelper.setContent(getString(R.string.downloaded_body));
			mUIHelper.hideProgressBar();
			mUIHelper.hideReleaseNote();
			mUIHelper.enableButton1(R.string.restart_now, rebootListener);
			mUIHelper.hideButton2();
			mUIHelper.hideCheckBox();
			break;
		case R.id.DIALOG_ERROR_NO_WIFI:
		case R.id.DIALOG_ERROR_SERVER_DOWN: 
		case R.id.DIALOG_ERROR_PLATFORM_UNSUPPORTED:
		case R.id.DIALOG_ERROR_NO_AFFILIATE:
		case R.id.DIALOG_ERROR_NO_CONFIGURATION:
		case R.id.DIALOG_ERROR_NO_CONNECTION:
		case R.id.DIALOG_ERROR_GENERAL:
		case R.id.DIALOG_DOWNLOAD_ERROR_CANNOT_RESUME:
		case R.id.DIALOG_DOWNLOAD_ERROR_DEVICE_NOT_FOUND:
		case R.id.DIALOG_DOWNLOAD_ERROR_FILE_ALREADY_EXISTS:
		case R.id.DIALOG_DOWNLOAD_ERROR_FILE_ERROR:
		case R.id.DIALOG_DOWNLOAD_ERROR_HTTP_DATA_ERROR:
		case R.id.DIALOG_DOWNLOAD_ERROR_UNHANDLED_HTTP_CODE:
		case R.id.DIALOG_DOWNLOAD_ERROR_INSUFFICIENT_SPACE:
		case R.id.DIALOG_DOWNLOAD_ERROR_TOO_MANY_REDIRECTS:
		case R.id.DIALOG_DOWNLOAD_ERROR_UNKNOWN:
			// Every error ID is shown as an AlertDialog over the current layout rather than
			// through UIHelper.
			showDialogError(dialogID, reason);
			break;
		}
	}

	/**
	 * The default negative button cancels the download and returns to the status screen. No-Wi-Fi
	 * replaces it with Close, which finishes the activity, because setting the negative button
	 * again overrides the first one. An unknown download error also adds Try again.
	 */
	private void showDialogError(int dialogID, int reason) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.error_title));
		builder.setNegativeButton(getText(R.string.cancel), AlertListenerCancelDownloadAndReload());
		switch(dialogID){

		case R.id.DIALOG_ERROR_NO_WIFI:
			builder.setNegativeButton(getText(R.string.close), AlertListenerFinish());
			builder.setMessage(getString(R.string.no_connection_body));
			break;
		case R.id.DIALOG_ERROR_NO_CONNECTION:
			builder.setMessage(getString(R.string.no_connection_body));
			break;
		case R.id.DIALOG_DOWNLOAD_ERROR_FILE_ERROR:
			builder.setMessage(getString(R.string.file_error_body));
			break;
		case R.id.DIALOG_DOWNLOAD_ERROR_UNKNOWN:
			builder.setMessage(getString(R.string.error_body, reason));
			builder.setPositiveButton(getText(R.string.try_again), AlertListenerRestartDownload());
			break;
		default:
			builder.setMessage(getString(R.string.error_body, reason));
		}
		AlertDialog dialog = builder.create();
		// Touching outside does not dismiss it, so the user leaves through one of its buttons.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private DialogInterface.OnClickListener AlertListenerFinish() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int i) {
				d.dismiss();
				finish();
			}
		};
	}

	/**
	 * Clears all saved downloads first so a stale record cannot steer the next reply. When bound
	 * it sends the check directly; otherwise it clears mImageInfo so onServiceConnected asks for a
	 * check.
	 */
	private View.OnClickListener ListenerCheck(){
		return new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				mSettings.clearAllDownloads();
				prepareView(R.id.DIALOG_CHECKING);
				if (mIsBound){
					Bundle b = new Bundle();
					b.putBoolean("includeImageDownload", true);
					b.putBoolean("imageOnly", true);
					sendMessage(OTAUpdateBoundService.MSG_REQUEST_CHECK_FOR_UPDATES, b);
				} else {
					mImageInfo = null;
					doBind(); //onServiceConnected will request the check
				}
			}

		};
	}

	/**
	 * Same notification clearing as the available screen's update button, then a monitored
	 * download.
	 */
	private View.OnClickListener ListenerStartDownload(){
		return new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
        		NotificationManager notificationMgr = (NotificationManager) 
        				getSystemService(Context.NOTIFICATION_SERVICE);
                notificationMgr.cancel(KoboSettings.NOTIFICATION_TAG, 
                		KoboSettings.NOTI_UPDATE_AVAILABLE_ID);
				startDownload(true);
			}
		};
	}

	/**
	 * Resets the stored record to status 0, ID 0 and INITIAL before starting again, so the service
	 * gets the record's URL but no old download ID.
	 */
	private AlertDialog.OnClickListener AlertListenerRestartDownload(){
		return new AlertDialog.OnClickListener(){

			@Override
			public void onClick(DialogInterface d, int i) {
				d.dismiss();
				DownloadableItem item = mSettings.getImageDownload();
				item.setDownloadStatus(0);
				item.setID(0);
				item.setState(DownloadableItem.ProgressState.INITIAL);
				mSettings.setImageDownload(item);
				startDownload(true);
			}

		};
	}

	/**
	 * Cancel is sent only when bound with a record, and the status screen is drawn at once without
	 * waiting for the reply; RESULT_OK is set for the caller.
	 */
	private View.OnClickListener ListenerCancelDownloadAndReload(){
		return new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				cancelDownload();
				setResult(Activity.RESULT_OK);
				prepareView(R.id.DIALOG_UPDATE_STATUS);
			}

		};
	}

	private AlertDialog.OnClickListener AlertListenerCancelDownloadAndReload(){
		return new AlertDialog.OnClickListener(){

			@Override
			public void onClick(DialogInterface d, int i) {
				d.dismiss();
				cancelDownload();
				prepareView(R.id.DIALOG_UPDATE_STATUS);
			}

		};
	}
	/**
	 * Refreshes the record through OTAUpdateUtil, then drops a processed record whose file
	 * DownloadManager can no longer open, so a removed file no longer counts as a finished
	 * download.
	 */
	private void updateDownloadStatus() {
		OTAUpdateUtil.updateDownloadStatus(this, mSettings);
		DownloadableItem item = mSettings.getImageDownload();
		if (item != null){
			if (item.getState().equals(DownloadableItem.ProgressState.PROCESSING_COMPLETE)){
				DownloadManager dlManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
				ParcelFileDescriptor fd = null;

				try {
					fd = dlManager.openDownloadedFile(item.getID());
				} catch (FileNotFoundException e) {
					Log.d(LOG_TAG, "Download file not found, removing saved state for system update");
				}
				if (fd == null){
					item = null;
					mSettings.setImageDownload(item);
				} else {
					try {
						fd.close();
					} catch (IOException e) {
					}
				}
			}
		}

		if (item == null){
			mProgressPct = -1;
			mDownloadSize = 0;
			return;
		} else {
			if (item.getDownloadStatus() == DownloadManager.STATUS_RUNNING
					|| item.getDownloadStatus() == DownloadManager.STATUS_PENDING
					|| item.getDownloadStatus() == DownloadManager.STATUS_PAUSED){
				long currBytes = item.getBytesSoFar();
				long totalBytes = item.getTotalBytes();
				if (totalBytes > 0){
					// Multiplying before dividing keeps the precision, and long arithmetic
					// truncates the result: 999 of 1000 bytes gives 99, not 100.
					mProgressPct = (int) ((currBytes * 100) / totalBytes); 
				} else {
					// An unknown total still counts as in progress, at 0 percent.
					mProgressPct = 0;
				}

			} else if (item.getDownloadStatus() == DownloadManager.STATUS_SUCCESSFUL){
				mProgressPct = MAX_DOWNLOAD_PCT;
			} else {
				// Failed and other statuses give -1, so onResume does not treat them as running
				// and shows them through updateDialog.
				mProgressPct = -1;
			}
			mDownloadSize = (float) item.getTotalBytes() / BYTES_PER_MB;
		}
	}

	/**
	 * Maps the stored record's DownloadManager status to a screen; no record means the general
	 * error. A successful download is split by its processing state, and a processing error means
	 * the file error. Statuses not listed draw nothing.
	 */
	private void updateDialog(){
		DownloadableItem item = mSettings.getImageDownload();
		if (item == null){
			prepareView(R.id.DIALOG_ERROR_GENERAL, GENERAL_ERROR_REASON_CODE);
			return;
		}
		switch (item.getDownloadStatus()){
		case DownloadManager.STATUS_PENDING:
		case DownloadManager.STATUS_RUNNING:
		case DownloadManager.STATUS_PAUSED:
			prepareView(R.id.DIALOG_DOWNLOADING);
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
			if (DEBUG) {
				Log.d(LOG_TAG, "image download state: " + item.getState());
			}

			if (item.getState() == DownloadableItem.ProgressState.PROCESSING_COMPLETE){
				if (item.getProcessingStatus() == DownloadableItem.PROCESSING_STATUS_ERROR){
					if (DEBUG) {
						Log.d(LOG_TAG, "Download completed but error with file");
					}
					prepareView(R.id.DIALOG_DOWNLOAD_ERROR_FILE_ERROR);
				} else {
					if (DEBUG) {
						Log.d(LOG_TAG, "Download completed and verified successfully");
					}
					prepareView(R.id.DIALOG_DOWNLOAD_VERIFIED);
				}
			} else {
				if (DEBUG) {
					Log.d(LOG_TAG, "Download completed successfully, verifying...");
				}
				//show a progress spinner that says verifying
				prepareView(R.id.DIALOG_DOWNLOADED);
			}
			break;
		case DownloadManager.STATUS_FAILED:
		// An error status is handled with STATUS_FAILED; the record's failure reason is shown as
		// the error code.
		case DownloadableItem.DL_STATUS_ERROR:
			// download failed dialog, failure reason shown as error code
			Log.e(LOG_TAG, "Download failed!");
			prepareView(R.id.DIALOG_DOWNLOAD_ERROR_UNKNOWN, item.getFailureReason());
			break;
		}
	}

	/**
	 * Needs mImageInfo. When bound it asks to begin the download, preferring the record's URL over
	 * the ImageInfo URL; when not bound it binds, and onServiceConnected picks the request from the
	 * progress state.
	 */
	private void startDownload(boolean monitorToCompletion) {
		if (mImageInfo == null){
			if (DEBUG) {
				Log.d(LOG_TAG, "Image info object is missing, can't begin download");
			}
			return;
		}

		mMonitorToCompletion = monitorToCompletion;
		DownloadableItem item = mSettings.getImageDownload();
		if (mIsBound){
			try {
				Message m = Message.obtain(null, OTAUpdateBoundService.MSG_REQUEST_BEGIN_DOWNLOAD);
				m.arg1 = sRequestNumber++;
				m.replyTo = mIncomingMessenger;
				Bundle b = new Bundle();

				if (item != null && item.getURL() != null){
					b.putString("imageDownloadURL", item.getURL());
				} else if (mImageInfo != null && mImageInfo.getDownloadURL() != null) {
					b.putString("imageDownloadURL", mImageInfo.getDownloadURL());
				}

				b.putBoolean("includeImageDownload", true);
				b.putBoolean("monitorToCompletion", mMonitorToCompletion);
				m.obj = b;
				mOutgoingMessenger.send(m);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			doBind();  //onServiceConnected will send this message
		}
	}

	private void cancelDownload() {
		DownloadableItem item = mSettings.getImageDownload();
		// Does nothing without a binding or a stored record, so the cancel listeners then only
		// redraw the status screen.
		if (mIsBound && item != null){
			try {
				Message m = Message.obtain(null, OTAUpdateBoundService.MSG_REQUEST_CANCEL_DOWNLOAD);
				m.arg1 = sRequestNumber++;
				m.replyTo = mIncomingMessenger;
				Bundle b = new Bundle();
				b.putLong("imageDownloadID", item.getID());
				m.obj = b;
				mOutgoingMessenger.send(m);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The rows TitlesFragment lists: check for updates, the new-features header, then each version
	 * at the row of its index.
	 */
	public List<MenuItem> getMenuItems() {
		List<MenuItem> items = new Vector<MenuItem>();
		items.add(new MenuItem(getString(R.string.check_for_updates), true, false));
		items.add(new MenuItem(getString(R.string.new_features), false, false));
		for (VersionManager.Version version : new VersionManager().getVersions()) {
			items.add(version.getIndex(), new MenuItem(getString(version.getVersionNum()), true, true));
		}
		return items;
	}

	/**
	 * Fills the DetailsFragment shown in the main frame for the row at index.
	 */
	public void updateContentsForIndex(int index) {
		FragmentLayout.DetailsFragment details = (FragmentLayout.DetailsFragment) getFragmentManager()
				.findFragmentById(R.id.otaupdater_main_frame);
		VersionManager.Version version = new VersionManager().getVersionForIndex(index);
		if (version != null) {
			StringBuilder features = new StringBuilder();
			for (int feature : version.getNewFeatures()) {
				features.append(getString(feature)).append('\n');
			}
			details.setTitle(getString(version.getTitle()));
			details.setContent(features.toString());
		} else if (index == 0) {
			String time = DateFormat.getTimeFormat(this).format(mSettings.getPrevCheckTime());
			details.setTitle(getString(R.string.check_for_updates));
			details.setContent(getString(R.string.last_checked, time));
		}
	}

	/**
	 * Runs on the AsyncTask's background thread. An empty path gives null; otherwise paths
	 * starting with "file" are read locally through the URL's path, and the rest go through
	 * OTAUpdateUtil.
	 */
	private String getReleaseNote(String path) {
		String note = null;

		if (!TextUtils.isEmpty(path)) {
			// Only the prefix is checked, so any path beginning with "file" takes the local-read
			// branch.
			if(path.startsWith("file")){
				BufferedReader reader = null;
				StringBuilder noteBuilder = new StringBuilder();
				try {
					URL url = new URL(path);
					reader = new BufferedReader(new FileReader(url.getPath()));
					String line;
					while ((line = reader.readLine()) != null) {
						// Every line, including the last, ends with '\n' in the result.
						noteBuilder.append(line).append('\n');
					}
					// note is assigned only after the whole file has been read, so a read error
					// partway through returns null, not a partial note.
					note = noteBuilder.toString();
				} catch (MalformedURLException e) {
					Log.e(LOG_TAG, "url invalid " + path, e);
				} catch (IOException ioe) {
					Log.e(LOG_TAG, "fail to read release note from file", ioe);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException ioe1) {
						}
					}
				}
			} else {
				note = OTAUpdateUtil.getReleaseNote(path);
			}	
		}
		return note;
	}
}
