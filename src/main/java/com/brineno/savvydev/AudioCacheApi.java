/*
 * A read-only view of the cache: a URI's saved position and its cache state.
 */
package com.brineno.savvydev;

/**
 * What the screens and the list adapter read from the cache service.
 */
public interface AudioCacheApi {
   /**
    * The saved seek position of uri in milliseconds.
    */
   int getProgress(String uri);

   CacheItem.CacheState getState(String uri);
}
