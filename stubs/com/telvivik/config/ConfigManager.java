package com.telvivik.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's config store. Values are kept in memory by module, submodule and item;
 * an item never set reads as "". setStringConfig does what the phone's Settings app does: it
 * stores the value and calls onUpdated(module, submodule) on each registered callback.
 */
public class ConfigManager {
	public interface ModuleCallback {
		void onUpdated(String module, String submodule);
	}

	private static final ConfigManager sInstance = new ConfigManager();
	private final Map<String, String> mValues = new HashMap<String, String>();
	private final List<ModuleCallback> mCallbacks = new ArrayList<ModuleCallback>();

	public static ConfigManager getInstance() {
		return sInstance;
	}

	public synchronized String getStringConfig(String module, String submodule, String item) {
		String value = mValues.get(module + "/" + submodule + "/" + item);
		return value == null ? "" : value;
	}

	public void setStringConfig(String module, String submodule, String item, String value) {
		synchronized (this) {
			mValues.put(module + "/" + submodule + "/" + item, value);
		}
		for (ModuleCallback callback : new ArrayList<ModuleCallback>(mCallbacks)) {
			callback.onUpdated(module, submodule);
		}
	}

	public void addModuleCallback(ModuleCallback callback) {
		mCallbacks.add(callback);
	}

	public void removeModuleCallback(ModuleCallback callback) {
		mCallbacks.remove(callback);
	}
}
