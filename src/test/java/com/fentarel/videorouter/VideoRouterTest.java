/*
 * Tests VideoRouter on a Robolectric display that takes presentations, and holds static helpers
 * that MainActivityTest also uses. registerStream makes the URI playable and records players.
 * plugPresentationDisplay adds a display. createSurface runs the surface callbacks itself, because
 * Robolectric's SurfaceView never creates a surface. The tests follow a presentation from its
 * waiting text through playback, a new surface, stop and destroy. They also cover a second init
 * with a display change, and a play asked for before any display exists.
 */
package com.fentarel.videorouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Looper;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoRouterTest {

	/**
	 * Only a key for ShadowMediaPlayer's media info; nothing connects to it.
	 */
	public static final String URI = "rtsp://127.0.0.1:8554/live";

	/**
	 * The players created in a test, in order.
	 */
	public static final List<ShadowMediaPlayer> sPlayers = new ArrayList<>();

	private VideoRouter mRouter;

	/**
	 * Lets ShadowMediaPlayer take URI as a live stream that does not end, and records each player created.
	 */
	public static void registerStream() {
		sPlayers.clear();
		// MediaInfo takes a duration and a preparation delay. A duration of Integer.MAX_VALUE
		// milliseconds never ends within a test, and a delay of 0 lets preparation finish as soon
		// as the looper runs.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URI), new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		// The create listener is global, so players built anywhere in the run are appended here.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sPlayers.add(shadow));
	}

	/**
	 * Plugs in an external display that takes presentations, as MediaRouter's live-video route
	 * needs.
	 */
	public static void plugPresentationDisplay() {
		DisplayManagerGlobal global = DisplayManagerGlobal.getInstance();
		// A copy of the default display's info gives the new display a valid size and density;
		// only its type and flags change.
		DisplayInfo info = new DisplayInfo(global.getDisplayInfo(Display.DEFAULT_DISPLAY));
		info.type = Display.TYPE_EXTERNAL;
		info.flags = Display.FLAG_PRESENTATION;
		ReflectionHelpers.callInstanceMethod(Shadow.extract(global), "addDisplay",
				ClassParameter.from(DisplayInfo.class, info));
		// Idling delivers the display-added callbacks, so MediaRouter can pick the new display for
		// its route before the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The frame that VideoPresentation lays its views in.
	 */
	public static ViewGroup frameOf(Dialog presentation) {
		return (ViewGroup) ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Does the compositor's part: the surface of the video view exists, and its callbacks hear
	 * of it. Returns the player that then plays.
	 */
	public static ShadowMediaPlayer createSurface(Dialog presentation) {
		// After stopVideoPlay the frame holds a single child, so this lookup works only while
		// playback is set up.
		RTSPVideoSurfaceView view = (RTSPVideoSurfaceView) frameOf(presentation).getChildAt(1);
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The newest entry is the player made while the callbacks ran.
		return sPlayers.get(sPlayers.size() - 1);
	}

	@Before
	public void setUp() {
		registerStream();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mRouter = new VideoRouter(activity);
	}

	@Test
	public void presentationPlaysTheStreamUntilStopped() {
		plugPresentationDisplay();
		mRouter.initVideoRouter();
		Dialog presentation = ShadowDialog.getLatestDialog();
		assertTrue(presentation.isShowing());
		ArrayList<View> found = new ArrayList<>();
		presentation.getWindow().getDecorView().findViewsWithText(found, "WAITING FOR VIDEO", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());

		mRouter.startVideoPlay(URI);
		ShadowMediaPlayer player = createSurface(presentation);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(URI), player.getDataSource());

		// The surface comes back, e.g. when the presentation is shown again: the first player ends.
		ShadowMediaPlayer first = player;
		player = createSurface(presentation);
		// END means the first player was released when the new surface built a second one.
		assertEquals(ShadowMediaPlayer.State.END, first.getState());

		mRouter.stopVideoPlay();
		assertEquals(1, frameOf(presentation).getChildCount());
		assertEquals(ShadowMediaPlayer.State.END, player.getState());

		mRouter.destroyVideoRouter();
		assertFalse(presentation.isShowing());
	}

	@Test
	public void aSecondInitAndAMoveToAnotherDisplayShowAPresentationAgain() {
		plugPresentationDisplay();
		mRouter.initVideoRouter();
		// A repeated init must still leave a presentation showing once the looper has run.
		mRouter.initVideoRouter();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog presentation = ShadowDialog.getLatestDialog();
		assertTrue(presentation.isShowing());

		// The route moves to a second display when the first one goes.
		plugPresentationDisplay();
		// Removing the first display only after the second exists gives the route a display to
		// move to. The presentation then shown is a new Dialog.
		ShadowDisplayManager.removeDisplay(((VideoPresentation) presentation).getDisplay().getDisplayId());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotSame(presentation, ShadowDialog.getLatestDialog());
	}

	@Test
	public void playAskedForBeforeAnyDisplayStartsWhenOneAppears() {
		mRouter.initVideoRouter();
		mRouter.startVideoPlay(URI);
		// Without a presentation display, no Dialog has been shown in this test.
		assertNull(ShadowDialog.getLatestDialog());

		plugPresentationDisplay();
		Dialog presentation = ShadowDialog.getLatestDialog();
		assertTrue(presentation.isShowing());
		// The earlier startVideoPlay is kept and carried out on the presentation shown for the new
		// display.
		assertEquals(ShadowMediaPlayer.State.STARTED, createSurface(presentation).getState());
	}
}
