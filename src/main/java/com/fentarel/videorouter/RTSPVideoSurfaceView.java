/*
 * A SurfaceView that plays the stream named by the static RTSP_URI. Creating its surface builds a
 * live-stream player, points it at the URI and the surface, and starts it. releasePlayer stops and
 * frees the player. Destroying the surface only notifies the listener and leaves the player
 * untouched.
 */
package com.fentarel.videorouter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fentarel.videorouter.player.RTSPPlayer;
import com.fentarel.videorouter.player.VideoPlayer;
import com.fentarel.videorouter.player.VideoPlayerException;

@SuppressLint("ViewConstructor")
public class RTSPVideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Static, so it is shared by every instance; it is read only when a surface is created, and a
	 * change applies to the next player built.
	 */
	public static String RTSP_URI = "rtsp://192.168.42.1/live";

	private RTSPPlayer mVideoPlayer;
	private SurfaceHolder mSurfaceHolder;
	
	OnSurfaceDestroyListener mSurfaceDestroyListener;
	public interface OnSurfaceDestroyListener {
		void onDestroyed();
	}
	
	public RTSPVideoSurfaceView(Context context) {
		super(context);
		
		mSurfaceHolder = this.getHolder();
		mSurfaceHolder.addCallback(this);
	}
	
	public void setSurfaceDestroyListener(final OnSurfaceDestroyListener listener) {
		mSurfaceDestroyListener = listener;
	}
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		createPlayer();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		if (mSurfaceDestroyListener != null)
			mSurfaceDestroyListener.onDestroyed();
	}
	
	private void createPlayer() {
		// init player
		releasePlayer();
		// The cast throws ClassCastException if the factory returns another type for LIVE_STREAM.
		mVideoPlayer = (RTSPPlayer) VideoPlayer.getPlayer(VideoPlayer.PlayerType.LIVE_STREAM);
		mVideoPlayer.initializePlayer();
		
		// start play
		try {
			mVideoPlayer.setDataSource(RTSP_URI);
			mVideoPlayer.setSurface(mSurfaceHolder.getSurface());
			mVideoPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			releasePlayer();
		}
	}
	
	public void releasePlayer() {
		if (mVideoPlayer != null) {
			try {
				mVideoPlayer.stop();
			} catch (VideoPlayerException e) {
				e.printStackTrace();
			}
			// Runs even when stop threw, so the player is always released.
			mVideoPlayer.releasePlayer();
		}
		
		// Cleared even when stop threw, so a second call does nothing.
		mVideoPlayer = null;
	}

}
