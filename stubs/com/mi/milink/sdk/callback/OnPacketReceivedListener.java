/*
 * Stand-in for the MiLink SDK's packet listener, which can't be had here.
 */
package com.mi.milink.sdk.callback;

import com.mi.milink.sdk.aidl.PacketData;

public interface OnPacketReceivedListener {
    void onPacketReceived(PacketData packet);
}
