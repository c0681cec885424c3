package com.obtalin.component.ultraptr.mvc;

/**
 * A source that can give cached data to show before its first page arrives.
 */
public interface IDataCacheLoader<DATA> {

	/** Returns the cached data, or null when there is none. */
	DATA loadCache(boolean forReLoad);
}
