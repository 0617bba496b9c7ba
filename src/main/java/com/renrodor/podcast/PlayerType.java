package com.renrodor.podcast;

/**
 * How a remote episode is played: streamed, or downloaded first and played from the cache.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
