/*
 * Receives a TrackInfo that holds at least one of its three tags.
 */
package com.brineno.savvydev;

/**
 * Gets the info that TrackInfo.load read, on the main thread.
 */
interface TrackInfoCallback
{
  void onTrackInfo(TrackInfo info);
}
