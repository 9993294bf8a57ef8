/*
 * Adapts the SDK's Callback for an asynchronous call into calls on an ACallback, passing the
 * request taken from the Call along with the response or the ResponseException.
 */
package com.mi.milink.ipc.callback;

import android.os.RemoteException;

import com.mi.milink.sdk.Call;
import com.mi.milink.sdk.Callback;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.exception.ResponseException;

/**
 * 异步请求回调给上层
 */
public class AsyncIpcCallback implements Callback {

    private final ACallback mACallback;

    public AsyncIpcCallback(ACallback aCallback) {
        this.mACallback = aCallback;
    }

    @Override
    public void onResponse(Call call, PacketData response) {
        // A null ACallback makes both methods do nothing. A RemoteException from the other side is
        // printed and not rethrown, so a failed delivery does not reach the caller.
        if (null != mACallback) {
            try {
                mACallback.onResponse(call.request(), response);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Call call, ResponseException responseException) {
        if (null != mACallback) {
            try {
                mACallback.onFailure(call.request(), responseException);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
