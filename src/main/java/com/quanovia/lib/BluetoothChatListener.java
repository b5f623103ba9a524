/*
 * Callbacks the BluetoothChatManager handler fires for lost links, decoded messages and join
 * results.
 */
package com.quanovia.lib;

public interface BluetoothChatListener {
    void onStateChanged(String userPeerID, int state);
    void onDataReceived(String userPeerID, String message);
    void onServerJoined(boolean success);
}
