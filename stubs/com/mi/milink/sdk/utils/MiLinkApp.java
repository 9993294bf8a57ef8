/*
 * Stand-in for the MiLink SDK's holder of the application context, which can't be had here.
 */
package com.mi.milink.sdk.utils;

import android.content.Context;

public final class MiLinkApp {
    private static volatile Context sApp;

    private MiLinkApp() {
    }

    public static Context getApp() {
        return sApp;
    }

    public static void setApp(Context app) {
        sApp = app;
    }
}
