/*
 * Two plain constants with no fields or behaviour of their own.
 */
package com.brineno.savvydev;

/**
 * How a podcast episode is played: streamed at once, or downloaded into the cache first. The
 * DEFAULT_PLAY_MODE preference holds one of these names.
 */
public enum PlayMode
{
	STREAM,
	DOWNLOAD
}
