/*
 * A plain stand-in for the Wi-Fi P2P radio, not a real one: a Robolectric shadow of WifiP2pManager
 * for the calls TeamMode makes. The run sets this device's name and the nearby peers; discovery
 * finds them, connecting to a found peer's address forms a group owned on this machine, and state
 * changes are sent as the real manager's broadcasts. Answers arrive on the channel's looper.
 */
package com.fentarel.stubs;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@Implements(WifiP2pManager.class)
public class WifiP2pStandIn extends ShadowWifiP2pManager {
    private static String thisDeviceName = "";
    private static final List<WifiP2pDevice> nearbyPeers = new ArrayList<>();
    private static final ArrayList<WifiP2pDevice> foundPeers = new ArrayList<>();
    private static NetworkInfo.State networkState = NetworkInfo.State.DISCONNECTED;
    private static Context context;
    private static Handler handler;

    public static void setThisDeviceName(String name) {
        thisDeviceName = name;
    }

    public static void addPeer(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        nearbyPeers.add(device);
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        thisDeviceName = "";
        nearbyPeers.clear();
        foundPeers.clear();
        networkState = NetworkInfo.State.DISCONNECTED;
        context = null;
        handler = null;
    }

    @Implementation
    protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        WifiP2pStandIn.context = context;
        handler = new Handler(looper);
        return super.initialize(context, looper, listener);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        foundPeers.clear();
        foundPeers.addAll(nearbyPeers);
        answer(listener, true);
        send(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener, true);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList peers = new WifiP2pDeviceList(foundPeers);
        handler.post(() -> listener.onPeersAvailable(peers));
    }

    @Implementation
    protected void requestDeviceInfo(WifiP2pManager.Channel channel, final WifiP2pManager.DeviceInfoListener listener) {
        final WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = thisDeviceName;
        handler.post(() -> listener.onDeviceInfoAvailable(device));
    }

    @Implementation
    protected void requestNetworkInfo(WifiP2pManager.Channel channel, final WifiP2pManager.NetworkInfoListener listener) {
        final NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(networkState.name()),
                0, 0, true, networkState);
        handler.post(() -> listener.onNetworkInfoAvailable(info));
    }

    @Implementation
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        for (WifiP2pDevice peer : foundPeers) {
            if (peer.deviceAddress.equals(config.deviceAddress)) {
                WifiP2pInfo info = new WifiP2pInfo();
                info.groupFormed = true;
                info.groupOwnerAddress = InetAddress.getLoopbackAddress();
                setConnectionInfo(channel, info);
                networkState = NetworkInfo.State.CONNECTED;
                answer(listener, true);
                send(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
                return;
            }
        }
        answer(listener, false);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener, true);
    }

    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        setConnectionInfo(channel, new WifiP2pInfo());
        networkState = NetworkInfo.State.DISCONNECTED;
        answer(listener, true);
        send(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
    }

    private static void answer(final WifiP2pManager.ActionListener listener, final boolean success) {
        if (listener != null) {
            handler.post(() -> {
                if (success) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(WifiP2pManager.ERROR);
                }
            });
        }
    }

    /**
     * These broadcasts carry no extras, unlike the platform's, which put the network info, P2P
     * info and group, or the peer list, in the intent.
     */
    private static void send(String action) {
        context.sendBroadcast(new Intent(action));
    }
}
