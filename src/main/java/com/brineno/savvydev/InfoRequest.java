/*
 * Works out from an item's type and origin how its metadata can be read, and hands the answer to
 * the callback synchronously. A live stream gets nothing, an item that is not an asset gets its
 * URI, and an asset gets an opened file descriptor. Only the asset branch can fail, and then
 * onError is called instead of onResult.
 */
package com.brineno.savvydev;

import android.content.Context;

import java.io.IOException;

/**
 * Finds where an item's metadata can be read and answers the callback before start returns.
 */
final class InfoRequest
{
  interface Callback
  {
    void onResult(InfoResult result);
    
    void onError(String message, int code);
  }
  
  /** The asset could not be opened; the message says why. */
  static final int ERROR_OPEN = -1;
  
  /**
   * An asset is opened in the playlist's folder when one is set: folder "audio" and URI "a.ogg"
   * open "audio/a.ogg".
   */
  static void start(Context context, String folder, AudioItem item, Callback callback)
  {
    if (item.type.isLiveStream())
    {
      callback.onResult(new InfoResult(null, null));
    }
    else if (!item.isAsset())
    {
      callback.onResult(new InfoResult(null, item.uri));
    }
    else
    {
      // An empty folder counts as none, so the URI is then used without a leading slash.
      String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
      try
      {
        callback.onResult(new InfoResult(context.getAssets().openFd(path), null));
      }
      catch (IOException e)
      {
        callback.onError(e.getMessage(), ERROR_OPEN);
      }
    }
  }
}
