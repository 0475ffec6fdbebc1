/*
 * Finds the status line and the peer list by their order in MainActivity's layout, child 0 and
 * child 1. It gets the playing player by creating the presentation's surface, since Robolectric
 * makes no surface itself. setUp idles the main looper so the name, state and peer answers are
 * shown before any assertion.
 */
package com.fentarel.datapilot2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fentarel.stubs.WifiP2pStandIn;
import com.fentarel.videorouter.VideoRouterTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as the launcher does, with the stream's URI as the intent's data, stand-in peers
 * and a presentation display plugged in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private TextView status;
    private ListView peers;
    private ShadowMediaPlayer player;

    @Before
    public void start() {
        // The peers, stream and display are set up before the activity is built, because onCreate
        // and onResume already use them.
        WifiP2pStandIn.setThisDeviceName("Pilot");
        WifiP2pStandIn.addPeer("Wingman", "02:00:00:00:00:01");
        VideoRouterTest.registerStream();
        VideoRouterTest.plugPresentationDisplay();

        Intent launch = new Intent(Intent.ACTION_MAIN, Uri.parse(VideoRouterTest.URI)).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The content frame's first child is the LinearLayout passed to setContentView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        status = (TextView) layout.getChildAt(0);
        peers = (ListView) layout.getChildAt(1);
        player = VideoRouterTest.createSurface(ShadowDialog.getLatestDialog());
    }

    @Test
    public void startShowsNameStatePeersAndPlaysTheIntentsStream() {
        // The name Pilot comes from WifiP2pStandIn, and "disconnected" is word 1 of MainActivity's
        // table.
        assertEquals("Pilot: disconnected", status.getText().toString());
        assertEquals(1, peers.getAdapter().getCount());
        assertEquals("Wingman", peers.getAdapter().getItem(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(VideoRouterTest.URI), player.getDataSource());
    }

    @Test
    public void tappingAPeerConnects() {
        // Row 0 is Wingman, whose address 02:00:00:00:00:01 WifiP2pStandIn has found, so the
        // connect succeeds and the status reports connected.
        peers.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pilot: connected", status.getText().toString());
    }

    @Test
    public void leavingExitsTeamModeAndStopsVideo() {
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing exits team mode, which here brings the state back to disconnected and
        // unregisters every peers-changed receiver.
        assertEquals("Pilot: disconnected", status.getText().toString());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)).isEmpty());
        Dialog presentation = ShadowDialog.getLatestDialog();
        // Stopping removes the video view, which leaves one child in the presentation's frame. END
        // means the player was released.
        assertEquals(1, VideoRouterTest.frameOf(presentation).getChildCount());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }
}
