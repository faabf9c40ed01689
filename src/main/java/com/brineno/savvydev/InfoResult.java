/*
 * An immutable pair of two ways to read an item; InfoRequest fills at most one of them and leaves
 * the other null.
 */
package com.brineno.savvydev;

import android.content.res.AssetFileDescriptor;

/**
 * Where an item's embedded metadata can be read: an asset's file descriptor, or a file's address.
 * Both are null for a live stream, which has nothing embedded to read.
 */
final class InfoResult
{
  final AssetFileDescriptor fd;
  final String uri;
  
  InfoResult(AssetFileDescriptor fd, String uri)
  {
    this.fd = fd;
    this.uri = uri;
  }
}
