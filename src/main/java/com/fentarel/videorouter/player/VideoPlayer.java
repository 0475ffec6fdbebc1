/*
 * Abstract base from which getPlayer builds players.
 */
package com.fentarel.videorouter.player;

/**
 * The base of the video players. getPlayer gives a new player for the type asked for.
 */
public abstract class VideoPlayer {

	public enum PlayerType {
		LIVE_STREAM
	}

	/**
	 * LIVE_STREAM is the only type, and it is played by an RTSPPlayer.
	 */
	public static VideoPlayer getPlayer(PlayerType type) {
		// The type is not read; every call builds a new RTSPPlayer.
		return new RTSPPlayer();
	}
}
