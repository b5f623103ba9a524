/*
 * Runs BluetoothChatManager over Robolectric's shadow adapter and sockets. The host test serves
 * two peers through the shadow server socket, and the guest test discovers, joins and writes to a
 * server. A third test checks permissions and request codes. The private chatService field is read
 * by reflection to reach the service's sockets.
 */
package com.quanovia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BluetoothChatManagerTest {
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothChatManager manager = BluetoothChatManager.getInstance();
    private ActivityController<AppActivity> app;
    private ShadowActivity activity;

    @Before
    public void start() {
        // Granted before start, so that initialize already sees both permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(adapter).setEnabled(true);
        app = TestApp.start();
        activity = shadowOf(app.get());
    }

    @After
    public void finish() {
        app.destroy();
    }

    /**
     * The field name must match BluetoothChatManager's private field exactly.
     */
    private BluetoothChatService service() throws ReflectiveOperationException {
        Field field = BluetoothChatManager.class.getDeclaredField("chatService");
        field.setAccessible(true);
        return (BluetoothChatService) field.get(manager);
    }

    /**
     * The feeder is what the app's ConnectedThread reads; flush makes the bytes available to it.
     */
    private static void send(BluetoothSocket peer, String text) throws IOException {
        shadowOf(peer).getInputStreamFeeder().write(text.getBytes());
        shadowOf(peer).getInputStreamFeeder().flush();
    }

    /** The message the app wrote to that peer's socket. */
    private static ChatMessage received(BluetoothSocket peer) throws IOException {
        // Reads everything written so far, so each call must follow exactly one write, or two
        // messages would decode as one string and fail.
        InputStream sink = shadowOf(peer).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        assertEquals(bytes.length, sink.read(bytes));
        return ChatMessage.decode(new String(bytes));
    }

    @Test
    public void hostTalksToEachPeerAndHearsItLeave() throws Exception {
        manager.setDeviceName("host");
        manager.createServer();
        ShadowActivity.IntentForResult discoverable = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
        assertEquals(1003, discoverable.requestCode);
        // 300 stands in for a granted duration rather than CANCELED, so AppActivity calls
        // ensureChatService and listening begins; only after that does acceptThread exist.
        activity.receiveResult(discoverable.intent, 300, null);
        BluetoothServerSocket server = service().acceptThread.serverSocket;

        // deviceConnected returns the peer's end of the socket that the AcceptThread accepts.
        BluetoothSocket alice = shadowOf(server).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:01"));
        BluetoothSocket bob = shadowOf(server).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:02"));
        // Text that is not a chat message gets no callback, as the later count of two
        // onDataReceived lines shows.
        send(alice, "not a chat message");
        send(alice, new ChatMessage("alice", "", "hello").encode());
        // Reads happen on ConnectedThread, and callbacks arrive through the main looper, so the
        // test idles until the line appears.
        TestApp.idleUntil(() -> TestApp.gameLog().contains("onDataReceived alice hello"));
        send(bob, new ChatMessage("bob", "", "hi").encode());
        TestApp.idleUntil(() -> TestApp.gameLog().contains("onDataReceived bob hi"));
        assertEquals(2, TestApp.gameLog().stream().filter(line -> line.startsWith("onDataReceived")).count());

        // Alice is addressed by her peer id, which the manager learned from her earlier message.
        manager.sendToPeer("alice", "your turn");
        ChatMessage toAlice = received(alice);
        assertEquals(Arrays.asList("host", "alice", "your turn"), Arrays.asList(toAlice.userPeerId, toAlice.toPeerId, toAlice.message));
        // Nothing was written to bob, so sendToPeer reaches only the addressed peer.
        assertEquals(0, shadowOf(bob).getOutputStreamSink().available());
        manager.sendToAll("new round");
        assertEquals("new round", received(alice).message);
        // sendToAll writes one message per peer, each with toPeerId set to that peer.
        assertEquals("bob", received(bob).toPeerId);

        // End of stream makes read return -1, so alice is removed and reported with state 0.
        shadowOf(alice).getInputStreamFeeder().close();
        TestApp.idleUntil(() -> TestApp.gameLog().contains("onStateChanged alice 0"));

        // Pause stops listening and keeps bob; stop closes him.
        manager.pauseChatService();
        // pause closed the server socket, so accept now throws.
        assertThrows(IOException.class, server::accept);
        assertTrue(bob.isConnected());
        manager.stop();
        assertFalse(bob.isConnected());
        // stop also drops the manager's chat service.
        assertNull(service());
    }

    @Test
    public void guestFindsJoinsAndWritesToTheServer() throws Exception {
        manager.setDeviceName("guest");
        manager.joinServer2();
        // joinServer2 starts discovery on the adapter.
        assertTrue(adapter.isDiscovering());
        BluetoothDevice host = adapter.getRemoteDevice("00:11:22:33:44:0A");
        // Simulates finding a device through the broadcast that the manager listens for.
        app.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, host));
        TestApp.idleUntil(() -> !manager.discoveredDevices.isEmpty());
        assertEquals(Collections.singletonList(host), manager.discoveredDevices);

        manager.connectDevice(host);
        // connect runs on its own thread, and its CONNECT_RESULT becomes onServerJoined.
        TestApp.idleUntil(() -> TestApp.gameLog().contains("onServerJoined true"));
        // Connections are keyed by the remote address.
        BluetoothSocket socket = service().connections.get(host.getAddress()).socket;
        manager.sendToServer("ready");
        ChatMessage message = received(socket);
        // An empty toPeerId is the server address.
        assertEquals(Arrays.asList("guest", "", "ready"), Arrays.asList(message.userPeerId, message.toPeerId, message.message));

        // With the adapter disabled, the next connect ends in onServerJoined false.
        shadowOf(adapter).setEnabled(false);
        manager.connectDevice(adapter.getRemoteDevice("00:11:22:33:44:0B"));
        TestApp.idleUntil(() -> TestApp.gameLog().contains("onServerJoined false"));
    }

    @Test
    public void permissionsAndRequestsFollowWhatIsGranted() {
        assertTrue(manager.hasValidConnectPermission());
        assertFalse(manager.hasConnectPermissionDenied2());
        assertTrue(manager.hasValidLocationPermission2());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        assertFalse(manager.hasValidConnectPermission());
        assertTrue(manager.hasConnectPermissionDenied2());
        assertFalse(manager.hasValidLocationPermission2());

        assertTrue(manager.isBluetoothEnabled());
        // Bluetooth is already enabled, so no request screen is started.
        manager.requestEnableBluetooth();
        assertNull(activity.getNextStartedActivity());
        shadowOf(adapter).setEnabled(false);
        assertFalse(manager.isBluetoothEnabled());
        manager.requestEnableBluetooth();
        ShadowActivity.IntentForResult enable = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Enabling uses request code 1002.
        assertEquals(1002, enable.requestCode);

        manager.requestConnectPermission();
        // Connect uses request code 1004 and location uses 1006, each asking for a single
        // permission.
        assertEquals(1004, activity.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, activity.getLastRequestedPermission().requestedPermissions[0]);
        manager.requestLocationPermission();
        assertEquals(1006, activity.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, activity.getLastRequestedPermission().requestedPermissions[0]);
    }
}
