/*
 * Passes each of the three connection events received through the ConnectStatusCallback binder
 * interface to the wrapped OnConnectStatusListener, with every argument unchanged; nothing is
 * filtered or reordered.
 */
package com.mi.milink.ipc.callback;

import com.mi.milink.sdk.callback.OnConnectStatusListener;

/**
 * 把跨进程的连接状态回调交给{@link OnConnectStatusListener}
 */
public class SimpleConnectStatusCallback extends ConnectStatusCallback.Stub {

    private final OnConnectStatusListener mListener;

    public SimpleConnectStatusCallback(OnConnectStatusListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onConnecting(int connectType, boolean isWaitingConnect) {
        mListener.onConnecting(connectType, isWaitingConnect);
    }

    @Override
    public void onConnected(int connectType) {
        mListener.onConnected(connectType);
    }

    @Override
    public void onDisconnected(boolean isActive, int errorCode, String errorMessage) {
        mListener.onDisconnected(isActive, errorCode, errorMessage);
    }
}
