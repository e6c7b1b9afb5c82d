/*
 * Keeps device-only settings, including a key-to-string cache of authentication values held in a
 * nested record; every cache method locks the instance, and subclasses supply persistence through
 * save.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

/**
 * Stores various local settings that should NOT be synced to the online data.
 */
public abstract 		class LocalSettings extends SyncRecord {
	/**
	 * Never assigned here, so it must be set before any cache method runs.
	 */
	protected SyncRecord		authenticationCache;
	AccountBook book = null;
	
	public abstract boolean save();
	
	
	public synchronized void cacheAuthentication(String key, String authVal) {
		// A null value deletes the key instead of storing null.
		if(authVal==null) {
			authenticationCache.remove(key);
			return;
		}
		authenticationCache.put(key, authVal);
	}

	public synchronized String getCachedAuthentication(String key) {
		return authenticationCache.getString(key, null);
	}
	
	public synchronized void clearAuthenticationCache(String prefix) {
		// Loops over a copy of the keys so entries can be removed inside the loop.
		for (String key : new java.util.ArrayList<>(authenticationCache.keySet())) {
			if(key.startsWith(prefix))
				authenticationCache.remove(key);
		}		
	}

}
