/*
 * Stand-in for the MiLink SDK's SimpleCallback, which can't be had here: the answer to one request.
 */
package com.mi.milink.sdk;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.exception.ResponseException;

public interface SimpleCallback {
    void onResponse(PacketData request, PacketData response);

    void onFailure(PacketData request, ResponseException e);
}
