/*
 * Callback carrying the URI and its new state after each change.
 */
package com.brineno.savvydev;

/**
 * Told of every change to a cache item: its state, seek position, download or file.
 */
public interface AudioCacheListener {
   void onStatusChanged(String file, CacheItem.CacheState state);
}
