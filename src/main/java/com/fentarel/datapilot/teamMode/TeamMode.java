/*
 * Drives Wi-Fi Direct for one activity and reports to an optional TeamModeListener. enterTeamMode
 * obtains the manager and channel, registers a receiver for connection, peer and this-device
 * broadcasts, and asks for the current device and network info. Each broadcast triggers a request
 * whose listener refreshes the shared peer list, moves the connection state, or reports the local
 * device name. Every state change goes through setCurrentState, which notifies the listener.
 * startSearch, stopSearch, disconnect and exitTeamMode do nothing until enterTeamMode has obtained
 * a manager. exitTeamMode stops discovery, unregisters the receiver, removes the group and forces
 * the disconnected state.
 */
package com.fentarel.datapilot.teamMode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TeamMode {
    private WifiP2pManager wifiP2pManager;
    /**
     * Stays null until enterTeamMode obtains a manager; every manager call passes it.
     */
    private WifiP2pManager.Channel channel = null;
    private Activity activity;
    private BroadcastReceiver broadcastReceiver;

    /**
     * These codes (1 to 4) are the values passed to onConnectChange and returned by
     * getCurrentState.
     */
    public final static int state_disconnect = 0x0001;//disconnected
    public final static int state_connected = 0x0002;//connected
    public final static int state_connecting = 0x0003;//connecting
    public final static int state_failed = 0x0004;//connect failed
    private int currentState = state_disconnect;

    /**
     * The reference is never replaced; the peer callback clears and refills this same list.
     */
    public List<WifiP2pDevice> wifiP2pDevices = new ArrayList<>();


    public TeamMode(Activity activity) {
        this.activity = activity;
    }

    public interface TeamModeListener {
        void onConnectChange(int state);

        void onLocalDeviceName(String deviceName);

        void onWifiP2pDevice(List<WifiP2pDevice> wifiP2pDevices);
    }

    /**
     * May be null; every callback checks it before calling, so events are dropped until a listener
     * is set.
     */
    private TeamModeListener teamModeListener;

    public void setTeamModeListener(TeamModeListener teamModeListener) {
        this.teamModeListener = teamModeListener;
    }


    /**
     * The manager and channel are created once and then reused. The receiver is registered only
     * while broadcastReceiver is null, so a repeated call before exitTeamMode only clears the peer
     * list. Callbacks run on the main looper. Without a manager nothing is registered or asked.
     */
    public void enterTeamMode() {
        wifiP2pDevices.clear();
        if (wifiP2pManager == null) {
            wifiP2pManager = (WifiP2pManager) activity.getSystemService(Context.WIFI_P2P_SERVICE);
            if (wifiP2pManager != null) {
                // The third argument is null, so loss of the framework channel is not reported
                // here.
                channel = wifiP2pManager.initialize(activity, Looper.getMainLooper(), null);
            }
        }


        if (wifiP2pManager != null && broadcastReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

            final WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList peers) {
                    // The peers are copied into wifiP2pDevices in place, so holders of that list
                    // see the new contents.
                    wifiP2pDevices.clear();
                    wifiP2pDevices.addAll(peers.getDeviceList());
                    Log.d("TeamMode", "search result size= " + wifiP2pDevices.size());
                    if (teamModeListener != null) {
                        teamModeListener.onWifiP2pDevice(wifiP2pDevices);
                    }
                }
            };


            final WifiP2pManager.ConnectionInfoListener connectionInfoListener = new WifiP2pManager.ConnectionInfoListener() {
                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                    // A missing group owner address counts as a failed connection; the pending
                    // connect is cancelled and the state becomes failed.
                    if (info.groupOwnerAddress != null) {
                        Log.d("TeamMode", "connected:" + info.groupOwnerAddress.getHostAddress()
                                + " formed: " + info.groupFormed + " groupowner:" + info.isGroupOwner);
                        setCurrentState(state_connected);
                    } else {
                        wifiP2pManager.cancelConnect(channel, null);
                        setCurrentState(state_failed);
                    }
                }
            };

            // Maps network state to the codes. CONNECTED sets connected and then asks for
            // connection info, which may still downgrade to failed. CONNECTING maps to connecting
            // and DISCONNECTED to disconnect. Any other state, for example SUSPENDED, maps to
            // failed.
            final WifiP2pManager.NetworkInfoListener networkInfoListener = new WifiP2pManager.NetworkInfoListener() {
                @Override
                public void onNetworkInfoAvailable(NetworkInfo networkInfo) {
                    NetworkInfo.State conState = networkInfo.getState();
                    Log.d("TeamMode", "WIFI_P2P_CONNECTION_CHANGED_ACTION: " + conState);
                    if (networkInfo.isConnected()) {
                        setCurrentState(state_connected);
                        wifiP2pManager.requestConnectionInfo(channel, connectionInfoListener);
                    } else {
                        if (NetworkInfo.State.CONNECTING == conState) {
                            setCurrentState(state_connecting);
                        } else if (NetworkInfo.State.DISCONNECTED == conState) {
                            setCurrentState(state_disconnect);
                        } else {
                            setCurrentState(state_failed);
                        }

                    }
                }
            };

            final WifiP2pManager.DeviceInfoListener deviceInfoListener = new WifiP2pManager.DeviceInfoListener() {
                @Override
                public void onDeviceInfoAvailable(WifiP2pDevice wifiP2pDevice) {
                    Log.d("TeamMode", "WIFI_P2P_THIS_DEVICE_CHANGED_ACTION: " + wifiP2pDevice.deviceName);
                    if (teamModeListener != null) {
                        teamModeListener.onLocalDeviceName(wifiP2pDevice.deviceName);
                    }
                }
            };

            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                        // The broadcast only signals a change; the details come from the async
                        // request answered by networkInfoListener.
                        wifiP2pManager.requestNetworkInfo(channel, networkInfoListener);

                    } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                        // P2P peer list has changed
                        wifiP2pManager.requestPeers(channel, peerListListener);

                    } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                        // This devices WiFi state has changed
                        wifiP2pManager.requestDeviceInfo(channel, deviceInfoListener);
                    }
                }
            };
            // The receiver is registered before the two initial requests. Later changes are then
            // delivered, while the requests fill in the name and state without waiting for a
            // broadcast.
            activity.registerReceiver(broadcastReceiver, intentFilter);
            wifiP2pManager.requestDeviceInfo(channel, deviceInfoListener);
            wifiP2pManager.requestNetworkInfo(channel, networkInfoListener);
        }
    }


    public void exitTeamMode() {
        if (wifiP2pManager == null) {
            return;
        }
        // The receiver is unregistered before removeGroup, so the resulting connection broadcast
        // is not received. The state is therefore set to disconnect explicitly afterwards.
        stopSearch();
        if (broadcastReceiver != null) {
            activity.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        disconnect();
        setCurrentState(state_disconnect);
    }

    /**
     * Logs "new<-old", for example "Status: 2<-3" when connecting becomes connected. The listener
     * is notified even when the state is unchanged.
     */
    private void setCurrentState(int state) {
        Log.d("TeamMode", "Status: " + state + "<-" + currentState);
        currentState = state;
        if (teamModeListener != null) {
            teamModeListener.onConnectChange(currentState);
        }
    }

    public int getCurrentState() {
        return currentState;
    }

    /**
     * Does nothing if enterTeamMode never got a manager. Results arrive later through the
     * peers-changed broadcast.
     */
    public void startSearch() {
        if (wifiP2pManager != null) {
            // The action listener is null, so a failure to start discovery is not reported.
            wifiP2pManager.discoverPeers(channel, null);
        }
    }

    public void stopSearch() {
        if (wifiP2pManager != null) {
            wifiP2pManager.stopPeerDiscovery(channel, null);
        }
    }


    /**
     * Only failure changes state here; success just logs. The connected state arrives later
     * through the connection-changed broadcast.
     */
    public void connect(WifiP2pConfig wifiP2pConfig) {
        wifiP2pManager.connect(channel, wifiP2pConfig, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("TeamMode", "onSuccess");
            }

            @Override
            public void onFailure(int failreason) {
                setCurrentState(state_failed);
            }
        });
    }

    public void disconnect() {
        if (wifiP2pManager == null) {
            return;
        }
        // Removing the group ends an established connection; the result is not observed.
        wifiP2pManager.removeGroup(channel, null);
    }
}
