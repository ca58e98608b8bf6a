/*
 * Stand-in plumbing for the Bluetooth devices these machines can't have: a Robolectric shadow of
 * BluetoothDevice whose RFCOMM sockets are connected to the stand-in device bonded under the
 * device's address. List it in robolectric.properties (shadows=...).
 */
package com.solralio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice {

    /** A stand-in device: it gets both ends of every socket the app opens to it. */
    public interface Peer {
        void attach(InputStream fromApp, OutputStream toApp);
    }

    private static final Map<String, Peer> PEERS = new ConcurrentHashMap<>();
    private static final AtomicInteger ADDRESSES = new AtomicInteger();

    @RealObject
    private BluetoothDevice device;

    /** Bonds a device of the given name, played by the peer, to the default adapter. */
    public static BluetoothDevice bond(String name, Peer peer) {
        int n = ADDRESSES.incrementAndGet();
        String address = String.format("00:11:22:33:%02X:%02X", n >> 8 & 0xFF, n & 0xFF);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        PEERS.put(address, peer);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /**
     * The uuid is ignored here, unlike Android, where it selects the service record the socket
     * connects to. Instead, the socket's streams are wired to the peer bonded under this address.
     */
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket ends = Shadow.extract(socket);
        Peer peer = PEERS.get(device.getAddress());
        if (peer != null) {
            peer.attach(ends.getOutputStreamSink(), ends.getInputStreamFeeder());
        }
        return socket;
    }
}
