package com.telvivik.mtservice;

/**
 * Stand-in for the phone's settings-service interface. The app only passes it on
 * (MWIApp.getAndroidService, MWIActivity.getIASBinder), so it has no members.
 */
public interface IASSettings {
}
