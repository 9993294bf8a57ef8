/*
 * Passes each packet received through the PacketReceivedCallback binder interface, null included,
 * unchanged to the wrapped OnPacketReceivedListener.
 */
package com.mi.milink.ipc.callback;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.callback.OnPacketReceivedListener;

/**
 * 把跨进程的下行数据回调交给{@link OnPacketReceivedListener}
 */
public class SimplePacketReceivedCallback extends PacketReceivedCallback.Stub {

    private final OnPacketReceivedListener mListener;

    public SimplePacketReceivedCallback(OnPacketReceivedListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onPacketReceived(PacketData packet) {
        mListener.onPacketReceived(packet);
    }
}
