/*
 * Stand-in for the MiLink SDK's connect status listener, which can't be had here.
 */
package com.mi.milink.sdk.callback;

public interface OnConnectStatusListener {
    void onConnecting(int connectType, boolean isWaitingConnect);

    void onConnected(int connectType);

    void onDisconnected(boolean isActive, int errorCode, String errorMessage);
}
