/*
 * A Presentation dialog for a secondary display. It shows a centred white "WAITING FOR VIDEO"
 * label on a transparent frame and, on request, lays a full-size RTSPVideoSurfaceView over it.
 * Playback starts once that view's surface is created. Stopping removes the view and releases its
 * player, which uncovers the label again.
 */
package com.fentarel.videorouter;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class VideoPresentation extends Presentation {

	private FrameLayout mFrameLayout;
	private TextView mTextView;
	private RTSPVideoSurfaceView mVideoSurfaceView;
	
	public VideoPresentation(Context outerContext, Display display) {
		super(outerContext, display);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFrameLayout = new FrameLayout(getContext());
		mFrameLayout.setBackgroundColor(Color.TRANSPARENT);
		
		mTextView = new TextView(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		mFrameLayout.addView(mTextView, params);
		
		mTextView.setText("WAITING FOR VIDEO");
		mTextView.setTextColor(Color.WHITE);

		setContentView(mFrameLayout);
	}

	public void startVideoPlay() {
		// mFrameLayout is set in onCreate, so a call before the dialog is created does nothing.
		if (mFrameLayout != null) {
			if (mVideoSurfaceView != null) {
				// An existing video view is torn down first, so at most one player exists per
				// presentation.
				stopVideoPlay();
			}

			mVideoSurfaceView = new RTSPVideoSurfaceView(getContext());
			mVideoSurfaceView.setSurfaceDestroyListener(new RTSPVideoSurfaceView.OnSurfaceDestroyListener() {
				// The empty listener means surface loss needs no action here; stopVideoPlay does
				// the release.
				@Override
				public void onDestroyed() {
				}
			});
			// Added after the label, so it is drawn on top and covers the text while video plays.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			mFrameLayout.addView(mVideoSurfaceView, params);
		}
	}

	public void stopVideoPlay() {
		if (mVideoSurfaceView != null) {
			if (mFrameLayout != null)
				mFrameLayout.removeView(mVideoSurfaceView);
			
			// Needed because surfaceDestroyed in the view does not release the player; without
			// this call playback would continue detached.
			mVideoSurfaceView.releasePlayer();
			mVideoSurfaceView = null;
		}
	}
}
