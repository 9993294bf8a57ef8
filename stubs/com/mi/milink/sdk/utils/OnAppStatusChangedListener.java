/*
 * Stand-in for the MiLink SDK's app status listener, which can't be had here.
 */
package com.mi.milink.sdk.utils;

public interface OnAppStatusChangedListener {
    void onAppStatusChanged(boolean background);
}
