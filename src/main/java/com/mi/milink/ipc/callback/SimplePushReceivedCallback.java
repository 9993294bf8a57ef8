/*
 * Passes each push received through the PushReceivedCallback binder interface unchanged to the
 * wrapped OnPushReceivedListener.
 */
package com.mi.milink.ipc.callback;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.callback.OnPushReceivedListener;

/**
 * 把跨进程的push回调交给{@link OnPushReceivedListener}
 */
public class SimplePushReceivedCallback extends PushReceivedCallback.Stub {

    private final OnPushReceivedListener mListener;

    public SimplePushReceivedCallback(OnPushReceivedListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onPushReceived(PacketData push) {
        mListener.onPushReceived(push);
    }
}
