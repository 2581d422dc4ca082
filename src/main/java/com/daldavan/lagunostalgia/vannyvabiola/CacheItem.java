/*
 * One URI's cache record, kept in public mutable fields. AudioCacheMap changes these while holding
 * its lock and hands out copies made with the copy constructor.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

/**
 * One cached URI: the path of its file, how far its download got, its priority, and whether it is
 * locked, that is, holds a downloaded file that the cache may not drop.
 */
public class CacheItem {

	public enum CacheItemStatus {
		QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
	}

	public final String uri;
	public String path = "";
	/**
	 * A new item is READY and unlocked, with an empty path and priority 0.
	 */
	public CacheItemStatus status = CacheItemStatus.READY;
	public int priority;
	public boolean locked;

	CacheItem(final String uri) {
		this.uri = uri;
	}

	CacheItem(final CacheItem other) {
		this(other.uri);
		this.path = other.path;
		this.status = other.status;
		this.priority = other.priority;
		this.locked = other.locked;
	}

	/**
	 * What is returned for a URI that has no item.
	 */
	public static CacheItem empty() {
		// Its uri is empty, which is how a caller can tell that no item was found.
		return new CacheItem("");
	}
}
