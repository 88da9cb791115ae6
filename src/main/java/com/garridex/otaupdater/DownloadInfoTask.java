/*
 * Fetches the device's update status from the server in the background and folds it into an
 * ImageInfo that a subclass receives in onPostExecute. The constructor takes the affiliate, both
 * request URLs and the platform ID from settings once. doInBackground first asks for the device
 * configuration when no affiliate is stored; that call learns the affiliate and applies device
 * flags. Only then does it send the upgrade check, which needs that affiliate. Failures set an
 * ImageInfo error and return early rather than throwing, so the subclass must check getError
 * before trusting the other fields.
 */
package com.garridex.otaupdater;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garridex.otaupdater.util.KoboSettings;
import com.garridex.otaupdater.util.OTAUpdateUtil;
import com.garridex.util.Utils;
import com.garridex.webrequest.RequestException;
import com.garridex.webrequest.WebRequester;
import com.garridex.webrequest.config.DeviceConfiguration;
import com.garridex.webrequest.config.DeviceUpgradeInfo;
import com.garridex.webrequest.request.DeviceConfigurationRequest;
import com.garridex.webrequest.request.DeviceUpgradeCheckRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

public abstract class DownloadInfoTask extends AsyncTask<String, Void, ImageInfo> {
	public static final String TAG = "OTAServer";
	private final static boolean DEBUG = false;

	private Context mContext;
	private String mAffiliateName;
	private String mDeviceUpgradeRequestUrl;
	private String mDeviceConfigRequestURL;
    private String mPlatformID;
	/**
	 * Filled by sendDeviceConfigurationRequest and read by doInBackground right after that call
	 * returns.
	 */
	private DeviceConfiguration mDeviceConfiguration;
	/**
	 * Filled by sendDeviceUpgradeCheckRequest; if it is still null after that call, doInBackground
	 * reports NO_CONFIGURATION.
	 */
	private DeviceUpgradeInfo mDeviceUpgradeInfo;

	/**
	 * Settings are read here, not at execution time, so a value changed after construction is not
	 * seen by this task.
	 */
	public DownloadInfoTask(Context application) {
		mContext = application;

		KoboSettings settings = new KoboSettings(application);
		mAffiliateName = settings.getAffiliateName();
		mDeviceConfigRequestURL = settings.getDeviceConfigRequestURL();
		mDeviceUpgradeRequestUrl = settings.getDeviceUpgradeRequestUrl();
        mPlatformID = Utils.getDeviceUpgradePlatformID(mContext.getContentResolver());
	}

    @Override
	protected abstract void onPostExecute(ImageInfo imageInfo);

	@Override
	protected ImageInfo doInBackground(String... params) {

		String requestURL = params[0];
		ImageInfo imageInfo = new ImageInfo();
		// An empty or absent affiliate triggers the configuration round trip. A stored affiliate
		// skips straight to the upgrade check and leaves the device flags untouched.
		if(this.mAffiliateName==null || this.mAffiliateName.isEmpty()) {
			try {
				sendDeviceConfigurationRequest();
			} catch (RequestException.ConnectionException e) {
				e.printStackTrace();
				imageInfo.setError(ImageInfo.Error.NO_CONNECTION);
				return imageInfo;
			} catch (RequestException e) {
				e.printStackTrace();
				imageInfo.setError(ImageInfo.Error.NO_AFFILIATE);
				return imageInfo;
			}

			if (mDeviceConfiguration == null || mDeviceConfiguration.getAffiliate() == null) {
				imageInfo.setError(ImageInfo.Error.NO_AFFILIATE);
				return imageInfo;
			}
           
			// Kept only in this field for the upgrade request below. This method does not write it
			// back to settings.
			this.mAffiliateName = mDeviceConfiguration.getAffiliate();

            HashMap<String, String> configOptions = mDeviceConfiguration.getConfigurationOptions();
            if(configOptions != null && !configOptions.isEmpty()) {
                // set volume limit flag
                boolean hasVolumeLimit = Boolean.parseBoolean(configOptions.get(DeviceConfiguration.CO_HAS_VOLUME_LIMIT));
                // Flags are written only when they differ from the current value. A volume-limit
                // change is also followed by resetting the audio output.
                if (OTAUpdateUtil.getVolumeLimitFlag() != hasVolumeLimit) {
                    OTAUpdateUtil.setVolumeLimitFlag(mContext, hasVolumeLimit);
                    OTAUpdateUtil.resetAudioOutput();
                }

                // Set touch panel auto disable flag
                boolean touchPanelAutoDisable = Boolean.parseBoolean(configOptions.get(DeviceConfiguration.CO_AUTO_DISABLE_TOUCH_PANEL));
                if (OTAUpdateUtil.getTouchPanelAutoDisableFlag() != touchPanelAutoDisable) {
                    OTAUpdateUtil.setTouchPanelAutoDisableFlag(mContext, touchPanelAutoDisable);
                }   

                OTAUpdateUtil.setDisplayPocket(mContext, configOptions);
            }
		}
	
		// Runs whether or not the configuration step ran. It relies on mAffiliateName being
		// settled by this point.
		try {
			sendDeviceUpgradeCheckRequest();
		} catch (RequestException.ConnectionException e) {
			e.printStackTrace();
			imageInfo.setError(ImageInfo.Error.NO_CONNECTION);
			return imageInfo;
		} catch (RequestException e) {
			e.printStackTrace();
			imageInfo.setError(ImageInfo.Error.NO_CONFIGURATION);
			return imageInfo;
		}


		if (mDeviceUpgradeInfo == null) {
			imageInfo.setError(ImageInfo.Error.NO_CONFIGURATION);
		} else {
			String imageDownloadURL = mDeviceUpgradeInfo.getUpgradeUrl();
			int appSupportStatusCode = mDeviceUpgradeInfo.getUpgradeType();
			imageInfo.setApplicationSupportStatus(appSupportStatusCode);
			imageInfo.setDownloadURL(imageDownloadURL);

            String releaseNoteUrl = mDeviceUpgradeInfo.getReleaseNoteUrl();

            // The release note is fetched now and written to the app's private file
            // release_note.txt, overwriting any earlier one. The local file: URL is handed on
            // instead of the remote one. A write failure is only logged: the check still succeeds,
            // with a null release note URL.
            if(!TextUtils.isEmpty(releaseNoteUrl)) {
                String releaseNote = OTAUpdateUtil.getReleaseNote(releaseNoteUrl);
                if(!TextUtils.isEmpty(releaseNote)) {
                    BufferedWriter bw = null;
                    try {
                        File releaseNoteFile = mContext.getFileStreamPath("release_note.txt");
                        bw = new BufferedWriter(new FileWriter(releaseNoteFile));
                        bw.write(releaseNote);
                        bw.close();

                        imageInfo.setReleaseNoteURL(releaseNoteFile.toURI().toURL().toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if(bw != null) {
                            try {
                                bw.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // getStatusFromCode returns null for codes outside 0..3, for example 7. That marks the
            // result NO_CONFIGURATION even though the download URL and release note were already
            // set.
            ImageInfo.ApplicationSupportStatus status = ImageInfo.ApplicationSupportStatus.getStatusFromCode(appSupportStatusCode);
            if (status == null) {
                imageInfo.setError(ImageInfo.Error.NO_CONFIGURATION);
            }
        }

		return imageInfo;
	}

	public void sendDeviceConfigurationRequest() throws RequestException {
		DeviceConfigurationRequest deviceConfigReq = new DeviceConfigurationRequest();

		deviceConfigReq.setRequestUrl(mDeviceConfigRequestURL);

		deviceConfigReq.setPlatformID(mPlatformID);
		deviceConfigReq.setApplicationVersion(OTAUpdateUtil.getCurrentFirmwareVersion());

		WebRequester requester = WebRequester.getInstance();
		mDeviceConfiguration = requester.makeDeviceConfigurationRequest(deviceConfigReq);
	}

	public void sendDeviceUpgradeCheckRequest() throws RequestException {
		// Developer builds never contact the server. A synthetic reply with code 0 (NO_UPDATE)
		// gives callers a normal, error-free result with no download URL.
		if (OTAUpdateUtil.isDeveloperBuild()) {
			mDeviceUpgradeInfo = new DeviceUpgradeInfo();
			mDeviceUpgradeInfo.setUpgradeType(ImageInfo.ApplicationSupportStatus.NO_UPDATE.getCode());
		} else {
			DeviceUpgradeCheckRequest upgradeReq = new DeviceUpgradeCheckRequest();

			upgradeReq.setRequestUrl(mDeviceUpgradeRequestUrl);
			upgradeReq.setAffiliateName(mAffiliateName);
			upgradeReq.setPlatformId(mPlatformID);
			// Sends the upgrade firmware version, whereas the configuration request sends the
			// current one.
			upgradeReq.setApplicationVersion(OTAUpdateUtil.getUpgradeFirmwareVersion());

			WebRequester requester = WebRequester.getInstance();
			mDeviceUpgradeInfo = requester.makeDeviceUpgradeCheckRequest(mContext, upgradeReq);
		}
	}
}
