/*
 * Adapts the Binder side of ACallback to a SimpleCallback: each incoming onResponse or onFailure
 * is passed on unchanged, with the same request, to the wrapped callback.
 */
package com.mi.milink.ipc.callback;

import com.mi.milink.sdk.SimpleCallback;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.exception.ResponseException;

/**
 * 把跨进程的sendAsync结果交给{@link SimpleCallback}
 */
public class SimpleACallback extends ACallback.Stub {

    private final SimpleCallback mCallback;

    public SimpleACallback(SimpleCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public void onResponse(PacketData request, PacketData response) {
        mCallback.onResponse(request, response);
    }

    @Override
    public void onFailure(PacketData request, ResponseException e) {
        mCallback.onFailure(request, e);
    }
}
