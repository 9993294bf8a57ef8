/*
 * Stand-in for the MiLink SDK's login status listener, which can't be had here.
 */
package com.mi.milink.sdk.callback;

import com.mi.milink.sdk.data.LoginStatus;

public interface OnLoginStatusChangedListener {
    void onLoginStatusChanged(LoginStatus status);
}
