/*
 * Builds a screen with a status line over a list of found peers, registers itself as TeamMode's
 * listener and runs a VideoRouter alongside the activity lifecycle. onCreate creates both objects.
 * onResume enters team mode, starts the peer search and starts playback. onPause stops playback
 * and leaves team mode, so every resume is paired with a pause. TeamMode's callbacks rewrite the
 * status text and replace the peer rows. A tapped row's position is used as an index into
 * teamMode.wifiP2pDevices, so that list must keep the order in which the names were added here.
 */
package com.fentarel.datapilot2;

import android.app.Activity;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fentarel.datapilot.teamMode.TeamMode;
import com.fentarel.videorouter.RTSPVideoSurfaceView;
import com.fentarel.videorouter.VideoRouter;

import java.util.List;

/**
 * Starts team mode and the video router. Shows this device's name with the team-mode state, and
 * the peers found; tapping a peer connects to it. The launch intent's data is the stream's URI.
 */
public class MainActivity extends Activity implements TeamMode.TeamModeListener {
    /**
     * The words for TeamMode's states, indexed by their values.
     */
    private static final String[] STATE_WORDS = {"", "disconnected", "connected", "connecting", "connect failed"};

    private TeamMode teamMode;
    private VideoRouter videoRouter;
    private TextView statusView;
    private ArrayAdapter<String> peerNames;
    /**
     * Empty until onLocalDeviceName runs, so a status shown before then has nothing in front of
     * the colon.
     */
    private String deviceName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        statusView = new TextView(this);
        peerNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView peerList = new ListView(this);
        peerList.setAdapter(peerNames);
        peerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WifiP2pConfig config = new WifiP2pConfig();
                config.deviceAddress = teamMode.wifiP2pDevices.get(position).deviceAddress;
                teamMode.connect(config);
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(statusView);
        layout.addView(peerList);
        setContentView(layout);

        // The views and the adapter exist before TeamMode is created and the listener is set, so
        // any callback finds statusView and peerNames ready.
        teamMode = new TeamMode(this);
        teamMode.setTeamModeListener(this);
        videoRouter = new VideoRouter(this);
        videoRouter.initVideoRouter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        teamMode.enterTeamMode();
        teamMode.startSearch();
        Uri uri = getIntent().getData();
        // A launch intent without data falls back to RTSPVideoSurfaceView.RTSP_URI.
        videoRouter.startVideoPlay(uri != null ? uri.toString() : RTSPVideoSurfaceView.RTSP_URI);
    }

    @Override
    protected void onPause() {
        videoRouter.stopVideoPlay();
        teamMode.exitTeamMode();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        videoRouter.destroyVideoRouter();
        super.onDestroy();
    }

    @Override
    public void onConnectChange(int state) {
        // The state argument is not used; showStatus reads the current state from teamMode again.
        showStatus();
    }

    @Override
    public void onLocalDeviceName(String deviceName) {
        this.deviceName = deviceName;
        showStatus();
    }

    @Override
    public void onWifiP2pDevice(List<WifiP2pDevice> wifiP2pDevices) {
        // Each report replaces every row rather than merging, so a peer missing from the new list
        // disappears from the screen.
        peerNames.clear();
        for (WifiP2pDevice device : wifiP2pDevices) {
            peerNames.add(device.deviceName);
        }
    }

    private void showStatus() {
        // The state number indexes STATE_WORDS directly, so it must lie between 0 and 4. For
        // example, name Pilot with state 1 gives "Pilot: disconnected".
        statusView.setText(deviceName + ": " + STATE_WORDS[teamMode.getCurrentState()]);
    }
}
