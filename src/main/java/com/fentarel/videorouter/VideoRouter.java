package com.fentarel.videorouter;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRouter;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/**
 * Shows a VideoPresentation on the display of the selected live-video route and follows route
 * changes.
 */
public class VideoRouter {
	
	private MediaRouter mMediaRouter;
	private Context mContext;
	private VideoPresentation mPresentation = null;
	
	/**
	 * Remembers that play was requested, so a presentation created later, for example on a new
	 * display, starts playing at once.
	 */
	private boolean mIsVideoStart = false;
	

	// Listens to live video route changes.
	private final MediaRouter.SimpleCallback mMediaRouterCallback = new MediaRouter.SimpleCallback() {
		@Override
		public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
			updatePresentation();
		}

		@Override
		public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
			updatePresentation();
		}

		@Override
		public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
			updatePresentation();
		}
	};

	private final DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Only the current presentation is cleared. A dismiss made in this class clears
			// mPresentation at once; this listener sets it back to null after any other dismiss.
			if (dialog == mPresentation) {
				mPresentation.stopVideoPlay();
				
				mPresentation = null;
			}
		}
	};
	
	public VideoRouter(Context context) {
		mContext = context;

		mMediaRouter = (MediaRouter) mContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
	}
	
	/**
	 * A re-init first tears down the existing presentation, which sets mPresentation back to
	 * null.
	 */
	public void initVideoRouter() {
		if (mPresentation != null) {
			destroyVideoRouter();
		}
		Log.i("TAG", "VideoRouter::initVideoRouter");
		
		if (mMediaRouter != null) {
			mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
			updatePresentation();
		}
	}
	
	/**
	 * The callback is removed first, so route changes cannot create a new presentation during
	 * teardown.
	 */
	public void destroyVideoRouter() {
		if (mMediaRouter != null) {
			mMediaRouter.removeCallback(mMediaRouterCallback);
		}
		
		if (mPresentation != null) {
			mPresentation.dismiss();
			mPresentation.stopVideoPlay();
			mPresentation = null;
		}
		
		Log.i("TAG", "VideoRouter::destroyVideoRouter");
	}
	
	/**
	 * The URI goes into the shared static field that is read at surface creation. Playback starts
	 * now only if a presentation exists; otherwise it starts when one is shown.
	 */
	public void startVideoPlay(String uri) {
		RTSPVideoSurfaceView.RTSP_URI = uri;
		
		mIsVideoStart = true;
		
		if (mPresentation != null)  {
			Log.i("TAG", "VideoRouter::startVideoPlay");
			mPresentation.startVideoPlay();
		}
	}
	
	public void stopVideoPlay() {
		mIsVideoStart = false;
		
		if (mPresentation != null)  {
			Log.i("TAG", "VideoRouter::stopVideoPlay");
			mPresentation.stopVideoPlay();
		}
	}

	
	/**
	 * A missing route or a route with no presentation display both mean no presentation is shown.
	 */
	private void updatePresentation() {
		// Get the current route and its presentation display.
		MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
		
		Display presentationDisplay = null;
		if (route != null) {
			presentationDisplay = route.getPresentationDisplay();
		}

		// Dismiss the current presentation if the display has changed.
		if (mPresentation != null && mPresentation.getDisplay() != presentationDisplay) {
			mPresentation.dismiss();
			mPresentation.stopVideoPlay();
			mPresentation = null;
			
			Log.i("TAG", "mPresentation.dismiss()");
		}

		// Show a new presentation if needed.
		if (mPresentation == null && presentationDisplay != null) {
			Log.i("TAG", "new VideoPresentation");
			mPresentation = new VideoPresentation(mContext, presentationDisplay);
			mPresentation.setOnDismissListener(mOnDismissListener);
			
		
			// show() throws InvalidDisplayException if the display is already gone. Clearing
			// mPresentation lets the next route change try again.
			try {
				mPresentation.show();
				if (mIsVideoStart)
					mPresentation.startVideoPlay();
			} catch (WindowManager.InvalidDisplayException ex) {
				mPresentation.stopVideoPlay();
				// Couldn't show presentation - display was already removed
				mPresentation = null;
			}
		}
	}
}
