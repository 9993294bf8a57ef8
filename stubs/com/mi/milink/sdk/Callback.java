/*
 * Stand-in for the MiLink SDK's Callback, which can't be had here: the answer to an enqueued Call.
 */
package com.mi.milink.sdk;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.exception.ResponseException;

public interface Callback {
    void onResponse(Call call, PacketData response);

    void onFailure(Call call, ResponseException e);
}
