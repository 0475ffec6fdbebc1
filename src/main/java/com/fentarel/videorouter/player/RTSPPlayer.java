/*
 * Wraps one MediaPlayer. Calls go initializePlayer, then setDataSource and setSurface, then start,
 * and stop and releasePlayer end it. Any call made before initializePlayer throws
 * NullPointerException, and a new initializePlayer is needed after release. stop turns
 * MediaPlayer's IllegalStateException into the checked VideoPlayerException.
 */
package com.fentarel.videorouter.player;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * Plays an RTSP live stream through MediaPlayer. Call initializePlayer first.
 */
public class RTSPPlayer extends VideoPlayer {

	private MediaPlayer mMediaPlayer;

	public void initializePlayer() {
		mMediaPlayer = new MediaPlayer();
	}

	public void setDataSource(String uri) throws IOException {
		mMediaPlayer.setDataSource(uri);
	}

	public void setSurface(Surface surface) {
		mMediaPlayer.setSurface(surface);
	}

	/**
	 * A network stream is prepared asynchronously, and playback starts once it is prepared.
	 */
	public void start() {
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.start();
			}
		});
		// Returns at once; playback begins only when onPrepared fires.
		mMediaPlayer.prepareAsync();
	}

	public void stop() throws VideoPlayerException {
		try {
			mMediaPlayer.stop();
		} catch (IllegalStateException e) {
			throw new VideoPlayerException(e);
		}
	}

	public void releasePlayer() {
		mMediaPlayer.release();
	}
}
