/*
 * Stand-in for the MiLink SDK's entry point, which can't be had here: keeps the application
 * context and follows the app's activities for foreground and background.
 */
package com.mi.milink.sdk;

import android.app.Application;
import android.content.Context;

import com.mi.milink.sdk.utils.MiLinkApp;
import com.mi.milink.sdk.utils.MiLinkAppLifecycle;

public final class MiLink {
    private MiLink() {
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        if (app == MiLinkApp.getApp()) {
            return;
        }
        MiLinkApp.setApp(app);
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(MiLinkAppLifecycle.get());
        }
    }
}
