/*
 * Stand-in for the MiLink SDK's connection states, which can't be had here.
 */
package com.mi.milink.sdk.data;

public enum ConnectStatus {
    NONE, CONNECTING, CONNECTED, DISCONNECTED
}
