/*
 * Checked exception that keeps the player's failure as its cause.
 */
package com.fentarel.videorouter.player;

/**
 * Thrown where the underlying player refuses to stop.
 */
public class VideoPlayerException extends Exception {

	public VideoPlayerException(Throwable cause) {
		super(cause);
	}
}
