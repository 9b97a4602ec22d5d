/*
 * Lazily held singleton that runs SDK start-up. Every init call asks ConfigLoader for remote
 * config. Only the first call creates the DownloadService cache directory, initialises AppInfo and
 * DeviceInfo, and starts DownloadService with "e" when DeviceInfo.networkType returns 1.
 */
package com.tormevex.video;

import android.content.Context;

import java.io.File;

public final class AdManager{
	private static AdManager instance = new AdManager();
	private boolean initialized = false;
    public static long startTime;

	public static AdManager getInstance() {
		if (instance == null) {
			synchronized (AdManager.class) {
				if (instance == null) {
					instance = new AdManager();
				}
			}
		}
		return instance;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public void init(Context mainActivity, String mediaKey) {
		// This runs before the initialized guard, so every init call fetches config again.
		ConfigLoader.fetchConfig(mainActivity, mediaKey);
		if(initialized){
			return;
		}
		try {
			File videoDir = new File(DownloadService.cacheDir);
			if (!videoDir.exists()) {
				videoDir.mkdirs();
			}

			AppInfo.init(mainActivity);
			DeviceInfo.collectDeviceInfo(mainActivity);
			
			int state = DeviceInfo.networkType(mainActivity);
			if (state == 1) {
				DownloadService.start(mainActivity, "e", null);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		// The flag is set even when setup threw inside the try, so a failed setup is not attempted
		// a second time.
		initialized=true;
	}
}
