/*
 * Keeps RFCOMM links to several peers at once. AcceptThread takes incoming sockets, and connect
 * opens outgoing ones on a short-lived thread. Both paths hand the socket to connected, which
 * starts a ConnectedThread and files it in connections under the peer's address. Each
 * ConnectedThread reads until its stream ends and posts every chunk to the Handler, while write
 * finds the thread by address. The state is never stored: updateState derives CONNECTED, LISTEN or
 * NONE from connections and acceptThread each time either changes.
 */
package com.quanovia.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RFCOMM connections to several peers at once, each keyed by the remote device's address and read
 * on its own thread. Events go to BluetoothChatManager's Handler with the codes its switch reads.
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";
    private static final String NAME_INSECURE = "BluetoothChatInsecure";
    // This app's own service record, for insecure and secure sockets alike.
    private static final UUID APP_UUID = UUID.fromString("6a1d3c57-92e4-4b08-a6f1-3e5c7d2b9f40");

    // Message codes
    static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * Only codes 1, 4, 6, 7 and 8 are posted by this class; the gaps are never sent from here.
     */
    static final int MESSAGE_DEVICE_NAME = 4;
    static final int MESSAGE_CONNECT_RESULT = 6;
    static final int MESSAGE_READ_FROM = 7;
    static final int MESSAGE_CONNECTION_LOST = 8;

    // States, sent as arg1 of MESSAGE_STATE_CHANGE
    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    /**
     * Used for the listening server socket and for cancelling discovery before an outgoing
     * connect.
     */
    private final BluetoothAdapter adapter;
    private final Handler handler;
    /**
     * Null means not listening. It is set and cleared only inside the synchronized start, pause
     * and stop, and updateState reads it to choose LISTEN.
     */
    AcceptThread acceptThread;
    /**
     * A concurrent map because reader threads, connect threads and callers of write touch it
     * without the service lock. It holds at most one thread per address, and a newer connection to
     * the same address replaces the older one.
     */
    final Map<String, ConnectedThread> connections = new ConcurrentHashMap<>();

    public BluetoothChatService(Context context, Handler handler) {
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.handler = handler;
    }

    private void sendState(int state) {
        // arg2 is always -1 and carries nothing.
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Example: two open connections and no AcceptThread give CONNECTED, no connections while
     * listening gives LISTEN, and neither gives NONE.
     */
    private synchronized void updateState() {
        sendState(!connections.isEmpty() ? STATE_CONNECTED
                : acceptThread != null ? STATE_LISTEN : STATE_NONE);
    }

    /**
     * Listens for any number of peers until pause or stop.
     */
    public synchronized void start() {
        // Calling start twice opens no second server socket, but the state is still re-sent.
        if (acceptThread == null) {
            try {
                acceptThread = new AcceptThread();
                acceptThread.start();
            } catch (IOException e) {
                // acceptThread stays null, so the reported state falls back to NONE or CONNECTED,
                // and a later start tries to listen again.
                Log.e(TAG, "listen failed", e);
            }
        }
        updateState();
    }

    /**
     * Connects to a server on a thread of its own; the result comes as MESSAGE_CONNECT_RESULT.
     */
    public void connect(final BluetoothDevice device, final boolean secure) {
        // CONNECTING is sent at once and is later replaced by updateState, either from connected
        // on success or from the failure branch.
        sendState(STATE_CONNECTING);
        // socket.connect blocks until the peer answers or fails, so it must stay off the caller's
        // thread.
        new Thread(() -> connectTo(device, secure)).start();
    }

    private void connectTo(BluetoothDevice device, boolean secure) {
        BluetoothSocket socket = null;
        boolean success = false;
        try {
            socket = secure ? device.createRfcommSocketToServiceRecord(APP_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(APP_UUID);
            // Discovery slows a connection down.
            adapter.cancelDiscovery();
            socket.connect();
            // Still false if the socket's streams cannot be opened; in that case connected has
            // already closed the socket.
            success = connected(socket);
        } catch (IOException e) {
            Log.e(TAG, "connect failed", e);
            // socket is still null if creating it threw, which close tolerates.
            close(socket);
        }
        // DEVICE_NAME carries the remote address, not a name, under "device_name". The Handler
        // always gets it before CONNECT_RESULT, because both are posted from this thread in that
        // order.
        if (success) {
            Message message = handler.obtainMessage(MESSAGE_DEVICE_NAME);
            Bundle bundle = new Bundle();
            bundle.putString("device_name", device.getAddress());
            message.setData(bundle);
            message.sendToTarget();
        } else {
            // Re-derives the state so the CONNECTING sent by connect does not stay.
            updateState();
        }
        Message result = handler.obtainMessage(MESSAGE_CONNECT_RESULT);
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", success);
        result.setData(bundle);
        result.sendToTarget();
    }

    /**
     * Runs on the AcceptThread for incoming sockets and on the connect thread for outgoing ones.
     */
    private boolean connected(BluetoothSocket socket) {
        String address = socket.getRemoteDevice().getAddress();
        ConnectedThread thread;
        try {
            thread = new ConnectedThread(address, socket);
        } catch (IOException e) {
            Log.e(TAG, "streams not available", e);
            close(socket);
            return false;
        }
        // The thread is registered before it starts, so its own remove(address, this) at the end
        // of run can match. The replaced thread is cancelled afterwards, and its remove then
        // fails, so no CONNECTION_LOST is posted for it.
        ConnectedThread previous = connections.put(address, thread);
        if (previous != null) {
            previous.cancel();
        }
        thread.start();
        updateState();
        return true;
    }

    /**
     * Writes to the connection of that address; an unknown or null address writes nothing.
     */
    public void write(String address, byte[] out) {
        // ConcurrentHashMap.get throws on a null key, hence the explicit null check.
        ConnectedThread thread = address == null ? null : connections.get(address);
        if (thread != null) {
            // Writes on the caller's thread; a failed write is only logged.
            thread.write(out);
        }
    }

    /**
     * Stops listening for new peers; open connections stay.
     */
    public synchronized void pause() {
        stopListening();
        updateState();
    }

    public synchronized void stop() {
        stopListening();
        // The map is copied and cleared before cancelling, so each reader's remove(address, this)
        // fails and stopped links are not reported as lost.
        List<ConnectedThread> open = new ArrayList<>(connections.values());
        connections.clear();
        for (ConnectedThread thread : open) {
            thread.cancel();
        }
        updateState();
    }

    /**
     * Only called from the synchronized pause and stop, so the caller already holds the lock that
     * guards acceptThread.
     */
    private void stopListening() {
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    /**
     * Accepts null and only logs a failure, so cleanup paths never throw.
     */
    private static void close(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
    }

    /**
     * The constructor opens the server socket, so a listen failure surfaces as the IOException
     * that start catches, before any thread runs.
     */
    class AcceptThread extends Thread {
        final BluetoothServerSocket serverSocket;

        AcceptThread() throws IOException {
            serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, APP_UUID);
        }

        @Override
        public void run() {
            // The loop ends only when accept throws, which happens once cancel closes the server
            // socket.
            while (true) {
                BluetoothSocket socket;
                try {
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    Log.e(TAG, "accept ended", e);
                    return;
                }
                // The result is ignored; on failure connected has already closed the socket, and
                // listening goes on.
                connected(socket);
            }
        }

        void cancel() {
            interrupt();
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "server close failed", e);
            }
        }
    }

    /**
     * Owns one peer's socket and streams. Its run loop is the only reader, and write is called
     * from other threads.
     */
    class ConnectedThread extends Thread {
        final String address;
        final BluetoothSocket socket;
        private final InputStream in;
        private final OutputStream out;

        ConnectedThread(String address, BluetoothSocket socket) throws IOException {
            this.address = address;
            this.socket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        @Override
        public void run() {
            // The buffer is reused on every read, so each message gets its own copy. Example: a
            // 5-byte read posts arg1 5 with a 5-element array, even though the buffer holds 1024.
            byte[] buffer = new byte[1024];
            try {
                int bytes;
                // read returns -1 at end of stream. A closed socket, including one closed by
                // cancel, ends the loop through IOException instead.
                while ((bytes = in.read(buffer)) >= 0) {
                    handler.obtainMessage(MESSAGE_READ_FROM, bytes, -1,
                            new Pair<>(address, Arrays.copyOf(buffer, bytes))).sendToTarget();
                }
            } catch (IOException e) {
                Log.e(TAG, "read ended", e);
            }
            // A connection that stop closed or a newer one replaced is not reported as lost.
            if (connections.remove(address, this)) {
                // The socket is closed only by the thread that removed itself, so a replaced or
                // stopped link is not closed twice from here.
                close(socket);
                handler.obtainMessage(MESSAGE_CONNECTION_LOST, address).sendToTarget();
                // After removal the state can drop to LISTEN or NONE.
                updateState();
            }
        }

        void write(byte[] bytes) {
            try {
                out.write(bytes);
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            // Closing the socket unblocks the pending read in run, which then finds itself already
            // gone from the map.
            interrupt();
            close(socket);
        }
    }
}
