/*
 * Passes each login status received through the LoginStatusCallback binder interface, null
 * included, unchanged to the wrapped OnLoginStatusChangedListener.
 */
package com.mi.milink.ipc.callback;

import com.mi.milink.sdk.callback.OnLoginStatusChangedListener;
import com.mi.milink.sdk.data.LoginStatus;

/**
 * 把跨进程的登录状态回调交给{@link OnLoginStatusChangedListener}
 */
public class SimpleLoginStatusCallback extends LoginStatusCallback.Stub {

    private final OnLoginStatusChangedListener mListener;

    public SimpleLoginStatusCallback(OnLoginStatusChangedListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onLoginStatusChanged(LoginStatus status) {
        mListener.onLoginStatusChanged(status);
    }
}
