/*
 * Runs TeamMode against WifiP2pStandIn with one nearby peer, Wingman at 02:00:00:00:00:01, and
 * records the last state passed to onConnectChange. setUp enters team mode, starts the search and
 * idles the main looper, so the queued answers and broadcasts reach TeamMode before a test begins.
 * The tests check three things. A refused connect and a connection without a formed group both end
 * in state_failed. Entering twice leaves one receiver. A context lacking the Wi-Fi P2P service
 * registers none.
 */
package com.fentarel.datapilot.teamMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.fentarel.stubs.WifiP2pStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeamModeTest {
    private Activity activity;
    private TeamMode teamMode;
    private int lastState;

    @Before
    public void setUp() {
        // Added before TeamMode exists, so the discovery started by startSearch copies this peer
        // into the found list.
        WifiP2pStandIn.addPeer("Wingman", "02:00:00:00:00:01");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        teamMode = new TeamMode(activity);
        teamMode.setTeamModeListener(new TeamMode.TeamModeListener() {
            @Override
            public void onConnectChange(int state) {
                lastState = state;
            }

            @Override
            public void onLocalDeviceName(String deviceName) {
            }

            @Override
            public void onWifiP2pDevice(List<WifiP2pDevice> wifiP2pDevices) {
            }
        });
        teamMode.enterTeamMode();
        teamMode.startSearch();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect(String address) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = address;
        teamMode.connect(config);
    }

    @Test
    public void failedConnectsGiveConnectFailed() {
        // No nearby peer has this address, so WifiP2pStandIn's connect answers onFailure.
        connect("02:00:00:00:00:99");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TeamMode.state_failed, lastState);

        // The network reports connected, but the connection has no group owner.
        connect("02:00:00:00:00:01");
        WifiP2pManager manager = (WifiP2pManager) activity.getSystemService(Context.WIFI_P2P_SERVICE);
        WifiP2pStandIn radio = Shadow.extract(manager);
        // The connect above recorded a formed group. Replacing it with an empty WifiP2pInfo leaves
        // groupFormed false before the connection broadcast is handled. TeamMode's private field
        // is read by reflection under the name channel, so renaming that field breaks this test.
        radio.setConnectionInfo(ReflectionHelpers.getField(teamMode, "channel"), new WifiP2pInfo());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TeamMode.state_failed, lastState);
    }

    @Test
    public void secondEnterRegistersNothingTwice() {
        teamMode.enterTeamMode();
        // Robolectric lists every receiver registered for the peers-changed action, so a duplicate
        // registration would make this 2.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)).size());
    }

    @Test
    public void withoutAWifiP2pServiceTeamModeAsksNothing() {
        Activity noRadio = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowContextImpl context = Shadow.extract(noRadio.getBaseContext());
        // With the service removed, getSystemService on this context gives null for Wi-Fi P2P.
        context.removeSystemService(Context.WIFI_P2P_SERVICE);
        TeamMode teamMode = new TeamMode(noRadio);
        teamMode.enterTeamMode();
        teamMode.startSearch();
        teamMode.exitTeamMode();
        // Only the receiver of the team mode entered in setUp is registered.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)).size());
    }
}
