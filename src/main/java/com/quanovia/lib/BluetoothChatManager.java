/*
 * Coordinates Bluetooth multiplayer chat on top of BluetoothChatService as a lazily created
 * singleton. initialize stores the context, default adapter and listener; ensureChatService or
 * joinServer2 then builds and starts the service, handing it the handler, which turns service
 * messages into listener callbacks and learns which device address carries which peer id.
 * createServer and joinServer2 start the hosting and discovery sides, and connectDevice links to a
 * found device. The send methods encode text with ChatMessage and route it through those peer
 * maps; stopServices tears down the service and receiver so a later setup starts fresh.
 */
package com.quanovia.lib;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.cpp.DLog;

public class BluetoothChatManager {
    private final String tag = BluetoothChatManager.class.getSimpleName();
    // Local Bluetooth adapter
    private BluetoothAdapter bluetoothAdapter = null;

    // Member object for the chat services
    private BluetoothChatService chatService = null;

    /**
     * Null until joinServer2 assigns a fresh list; discoveryReceiver appends to it as ACTION_FOUND
     * broadcasts arrive.
     */
    public List<BluetoothDevice> discoveredDevices;

    // Name of the connected device
    private String connectedDeviceName = null;

    /**
     * The two maps mirror each other. MESSAGE_READ_FROM below fills both together, and
     * createServer clears both together.
     */
    private HashMap<String, String> peerIdByDevice = new HashMap<>();
    private HashMap<String, String> deviceByPeerId = new HashMap<>();
    // String buffer for outgoing messages
    private StringBuffer messageBuffer;
    /**
     * May be null; every callback site checks it, so events arriving with no listener are dropped.
     */
    private BluetoothChatListener listener;
    // The Handler that gets information back from the BluetoothChatService
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Runs on the thread whose Looper was current when this object was created, since the
            // no-argument Handler constructor binds to it.
            switch (message.what) {
                case BluetoothChatService.MESSAGE_STATE_CHANGE:
                    // State changes are only logged; the listener learns of lost links solely
                    // through MESSAGE_CONNECTION_LOST.
                    switch (message.arg1) {
                        case BluetoothChatService.STATE_CONNECTED:
                            Log.e(tag, "STATE_CONNECTED");

                            break;
                        case BluetoothChatService.STATE_CONNECTING:
                            Log.e(tag, "STATE_CONNECTING");
                            break;
                        case BluetoothChatService.STATE_LISTEN:
                            Log.e(tag, "STATE_LISTEN");
                            break;
                        case BluetoothChatService.STATE_NONE:
                            Log.e(tag, "STATE_NONE");
                            break;
                    }
                    break;
                case 3: // bytes written
                    break;
                case 2: // bytes read
                    break;
                case BluetoothChatService.MESSAGE_DEVICE_NAME:
                    // Later passed by sendToServer as the write target.
                    connectedDeviceName = message.getData().getString("device_name");
                    break;
                case BluetoothChatService.MESSAGE_CONNECTION_LOST:
                    String deviceAddress = (String)message.obj;
                    if (listener != null) {
                        // If this address never delivered a message through MESSAGE_READ_FROM, the
                        // peer id is null and the listener receives null.
                        String userPeerID = peerIdByDevice.get(deviceAddress);

                        listener.onStateChanged(userPeerID, BluetoothChatService.STATE_NONE);
                    }
                    break;
                case BluetoothChatService.MESSAGE_CONNECT_RESULT:
                    boolean success = message.getData().getBoolean("success");
                    if (listener != null) {
                        listener.onServerJoined(success);
                    }
                    break;
                case BluetoothChatService.MESSAGE_READ_FROM:
                    // If decoding throws JsonSyntaxException, the message is dropped: neither map is
                    // updated and the listener is not called.
                    try {
                        // The cast is unchecked; obj must be a Pair of device address and read
                        // buffer, and a ClassCastException here is not caught.
                        Pair<String, byte[]> readPair = ((Pair<String, byte[]>)message.obj);
                        String  devicePeerID = readPair.first;
                        byte[] readBuf = readPair.second;
                        // arg1 is the count of valid bytes, so only that prefix is decoded with
                        // the platform default charset: a 1024-byte buffer with arg1 of 40 yields
                        // a string from 40 bytes.
                        String readMessageString = new String(readBuf, 0, message.arg1);
                        DLog.e(tag, "readMessageString:"+readMessageString);
                        ChatMessage cm = ChatMessage.decode(readMessageString);
                        DLog.e(tag,"devicePeerID:"+devicePeerID+" userPeerID"+cm.userPeerId+" message:"+readMessageString);
                        // A peer id arriving from another address overwrites its entry here, while
                        // several peer ids sent from one address all map to that address;
                        // peerIdByDevice then keeps only the last of them.
                        deviceByPeerId.put(cm.userPeerId, devicePeerID);
                        peerIdByDevice.put(devicePeerID, cm.userPeerId);
                        if (listener != null) {
                            listener.onDataReceived(cm.userPeerId, cm.message);
                        }

                    } catch (JsonSyntaxException _e) {

                    }
                    break;
            }
        }
    };

    public enum ConnectionRole {
        NONE, CLIENT, SERVER
    }

    /**
     * Written only by setState; nothing in this class reads it.
     */
    public ConnectionRole state;
    private String deviceName;
    private Context context;

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    public void sendToServer(String message) {

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Needs setUpChat to have run, since it uses chatService and messageBuffer; an empty
            // message is skipped and a null one throws NullPointerException. The second
            // ChatMessage argument is empty here, where the other send methods pass a peer id.
            ChatMessage chatMessage = new ChatMessage(deviceName, "", message);
            String sentString = chatMessage.encode();
            DLog.e(tag, "sentString:"+sentString);
            // Get the message bytes and tell the BluetoothChatService to write
            byte[] send = sentString.getBytes();
            // connectedDeviceName comes from the last MESSAGE_DEVICE_NAME and is null before one
            // arrives.
            chatService.write(connectedDeviceName, send);

            messageBuffer.setLength(0);
        }
    }
    /**
     * Writes once per known peer id, so two peer ids reached through the same address produce two
     * writes to that address, each carrying its own peer id; nothing is sent while the map is
     * empty, e.g. right after createServer.
     */
    public void sendToAll(String message) {
        // Check that there's actually something to send
        if (message.length() > 0) {
            for(Map.Entry<String,String> entry : deviceByPeerId.entrySet()) {
                // Get the message bytes and tell the BluetoothChatService to write
                String key = entry.getKey();
                String value = entry.getValue();
                ChatMessage cm = new ChatMessage(deviceName, key, message);
                byte[] bytes = cm.encode().getBytes();
                chatService.write(value, bytes);

                messageBuffer.setLength(0);
            }
        }
    }
    public void sendToPeer(String peerId, String message) {
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            ChatMessage cm = new ChatMessage(deviceName, peerId, message);
            byte[] bytes = cm.encode().getBytes();
            // Null when peerId never arrived through MESSAGE_READ_FROM, and that null is passed on
            // to write.
            String address = deviceByPeerId.get(peerId);
            chatService.write(address, bytes);

            messageBuffer.setLength(0);
        }
    }
    private static BluetoothChatManager instance = null;
    /**
     * Lazy creation; the adapter-support line is logged only on the first call.
     */
    public static BluetoothChatManager getInstance() {
        if (instance == null) {

            instance = new BluetoothChatManager();

            Log.e("",BluetoothAdapter.getDefaultAdapter() == null ? "bluetooth not support"
                    : "bluetooth support");
        }
        return instance;
    }
    private BluetoothChatManager() {

    }
    public void setState(ConnectionRole state) {
        this.state = state;
    }
    /**
     * Builds a new service bound to the handler and a new buffer each time, so callers go through
     * ensureChatService or the null check in joinServer2 to avoid replacing a live service.
     */
    private void setUpChat() {
        Log.e(tag, "setUpChat()");

        // Initialize the BluetoothChatService to perform bluetooth connections
        chatService = new BluetoothChatService(context, handler);

        // Initialize the buffer for outgoing messages
        messageBuffer = new StringBuffer("");

        chatService.start();
    }
    /**
     * Requires initialize first because bluetoothAdapter is dereferenced; renames the local
     * adapter and stores the name used as the first ChatMessage argument in every send.
     */
    public void setDeviceName(String deviceName) {
        bluetoothAdapter.setName(deviceName);
        this.deviceName = deviceName;
    }
    /**
     * Does nothing while a service exists; after stopServices nulls it, the next call builds a
     * fresh service and buffer.
     */
    public void ensureChatService() {
        if (chatService == null) {
            setUpChat();
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
     * swallowing it makes repeat calls, or calls before joinServer2, harmless.
     */
    public void unregisterDiscoveryReceiver() {
        try {
            context.unregisterReceiver(discoveryReceiver);
        } catch (IllegalArgumentException _e) {

        }
    }


    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress(); // MAC address
                Log.e(tag,"2 deviceName:"+deviceName+"deviceHardwareAddress:"+deviceHardwareAddress);
                // No duplicate check, so a device reported twice is appended twice.
                discoveredDevices.add(device);
            }
        }
    };
    /**
     * False before initialize and on hardware without an adapter.
     */
    public boolean isBluetoothAvailable() {
        return bluetoothAdapter != null;
    }

    public void connectDevice(BluetoothDevice device) {
        Log.e(this.tag, "connectDevice:"+device.getName());
        // Rebuilds the device from its address through the default adapter; chatService must
        // exist, so call ensureChatService or joinServer2 first.
        BluetoothDevice useDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress());
        chatService.connect(useDevice, false);
    }
    /**
     * context must be an Activity, because the request methods cast it.
     */
    public void initialize(Context context, BluetoothChatListener listener) {
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.listener = listener;
    }

    public void createServer() {
        DLog.e(tag, "createServer(A)");

        DLog.e(tag, "createServer(B)");
        // Clearing both maps before advertising keeps sendToAll and sendToPeer from targeting
        // peers of a previous session; the service itself is not started here.
        deviceByPeerId.clear();
        peerIdByDevice.clear();
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        Activity activity = (Activity)context;
        // Asks the user to make the device discoverable for 300 seconds; the outcome returns to
        // the Activity's onActivityResult with request code 1003.
        activity.startActivityForResult(discoverableIntent, 1003);

    }
    public void stop() {
        stopServices();
    }
    /**
     * Receiver unregistration failures are swallowed; the stop hook runs only if a service
     * existed, and nulling chatService lets ensureChatService rebuild later.
     */
    public void stopServices() {
        try {
            if (context != null && discoveryReceiver != null) {
                context.unregisterReceiver(discoveryReceiver);
            }
        } catch (Exception _e) {

        }
        if (chatService != null) {
            chatService.stop();
            chatService = null;
            onChatStopped();
        }
    }
    /**
     * Prompts only when the adapter is off; the answer arrives in the Activity's onActivityResult
     * under code 1002.
     */
    public void requestEnableBluetooth() {
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            Activity activity = (Activity)context;
            activity.startActivityForResult(enableBtIntent, 1002);
        }
    }
    /**
     * Below API 31 it always reports false; from there it is the exact opposite of
     * hasValidConnectPermission, since checkSelfPermission returns only granted or denied.
     */
    public boolean hasConnectPermissionDenied2() {
        DLog.e(tag, "hasConnectPermissionDenied(A)");
        int version = Build.VERSION.SDK_INT;
        boolean denied = false;
        if (version >= Build.VERSION_CODES.S) {
            int connectPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
            DLog.e(tag, "connectPermission:"+connectPermission);
            denied = connectPermission == PackageManager.PERMISSION_DENIED;
        }
        DLog.e(tag,"hasConnectPermissionDenied:"+denied);
        return denied;
    }
    /**
     * Treats BLUETOOTH_CONNECT as granted below API 31, where that runtime permission does not
     * exist.
     */
    public boolean hasValidConnectPermission() {
        int version = Build.VERSION.SDK_INT;
        boolean valid = true;
        if (version >= Build.VERSION_CODES.S) {
            int connectPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
            valid = connectPermission == PackageManager.PERMISSION_GRANTED;
        }
        DLog.e(tag,"hasValidConnectPermission"+valid);
        DLog.e(tag, "version"+version);
        return valid;
    }
    /**
     * Picks the permission by API level: BLUETOOTH_SCAN from 31, ACCESS_COARSE_LOCATION from 23 to
     * 30, and none below 23, where it returns true.
     */
    public boolean hasValidLocationPermission2() {
        DLog.e(tag, "hasValidLocationPermission(A)");
        int version = Build.VERSION.SDK_INT;
        boolean hasPermission = true;
        if (version >= Build.VERSION_CODES.S) {
            DLog.e(tag, "hasValidLocationPermission(B)");
            hasPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
        } else {
            if (version >= Build.VERSION_CODES.M) {
                DLog.e(tag, "hasValidLocationPermission(C)");
                hasPermission = false;

                int accessCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                DLog.e(tag, "hasValidLocationPermission(C1)"+accessCoarse);
                if (accessCoarse == PackageManager.PERMISSION_GRANTED) {
                    DLog.e(tag, "hasValidLocationPermission(D)");
                    hasPermission = true;
                }
            }
        }
        // below API 23 the logged value is false although the permission counts as granted
        DLog.e(tag, "hasPermission"+(version >= Build.VERSION_CODES.M && hasPermission));
        DLog.e(tag, "version"+version);
        DLog.e(tag,"M version"+Build.VERSION_CODES.M);
        return hasPermission;
    }
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }
    /**
     * Ensures a service exists, logs bonded devices, resets the discovered list and starts
     * discovery; results arrive later through discoveryReceiver.
     */
    public void joinServer2() {
        Log.e(tag,"joinServer(A) ");
        if (chatService == null) {
            setUpChat();
        }

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // If there are paired devices, log each one
        Log.e(tag, "joinServer(B)");
        // Reset before the receiver is registered, so a new scan starts empty and no broadcast
        // meets a null list.
        discoveredDevices = new ArrayList<>();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress(); // MAC address
                Log.e(tag,"1 deviceName:"+deviceName+"deviceHardwareAddress:"+deviceHardwareAddress);
            }
        }

        Log.e(tag, "joinServer(C)");
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Registered on each call; unregisterDiscoveryReceiver or stopServices removes it.
        context.registerReceiver(discoveryReceiver, filter);
        Log.e(tag, "joinServer(D)");
        // startDiscovery returns false if the scan could not start; the result is only logged.
        boolean discover = bluetoothAdapter.startDiscovery();
        Log.e(tag,"discover:"+discover);

    }
    public void destroy() {
        stopServices();
    }
    public void pauseChatService() {
        if (chatService != null) {
            chatService.pause();

        }
    }

    /**
     * Hook invoked by stopServices after the service is stopped and cleared; its body is empty.
     */
    public void onChatStopped() {

    }

    public void requestConnectPermission() {
        DLog.e(tag,"performRequestConnectPermission(A)");
        Activity activity = (Activity) context;
        // The grant result is delivered to the Activity's onRequestPermissionsResult with request
        // code 1004.
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 1004);
        DLog.e(tag,"performRequestConnectPermission(B)");
    }



    /**
     * Requests the dangerous permission needed for device discovery.
     */
    public void requestLocationPermission() {
        DLog.e(tag, "requestPermissions(A)  ");
        int version = Build.VERSION.SDK_INT;
        // Both branches share request code 1006; below API 23 no request is made.
        if (version >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions((Activity) context, new String[] {Manifest.permission.BLUETOOTH_SCAN}, 1006);
        } else if (version >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions((Activity) context, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 1006);
        }
        DLog.e(tag, "requestPermissions(B)");
    }
}
