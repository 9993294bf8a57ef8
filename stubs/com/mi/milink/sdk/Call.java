/*
 * Stand-in for the MiLink SDK's Call, which can't be had here: one request to the server.
 */
package com.mi.milink.sdk;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.exception.ResponseException;

public interface Call {
    PacketData request();

    PacketData execute() throws ResponseException;

    void enqueue(Callback callback);
}
