package com.torvinor.mwi;

import android.app.Application;

import com.telvivik.mtservice.IASSettings;

/**
 * The app's Application: holds the open list screen, which MWIService checks before it notifies
 * or broadcasts ACTION_REFRESH, and the phone's settings service.
 */
public class MWIApp extends Application {
	private static MWIApp sInstance;
	private MWIActivity mMWIActivity;
	// IASSettings is the stand-in of stubs/, which has no members, so a plain instance serves.
	private final IASSettings mAndroidService = new IASSettings() {};

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public static MWIApp getInstance() {
		return sInstance;
	}

	public void setMWIActivityInstance(MWIActivity activity) {
		mMWIActivity = activity;
	}

	public MWIActivity getMWIActivityInstance() {
		return mMWIActivity;
	}

	public IASSettings getAndroidService() {
		return mAndroidService;
	}
}
