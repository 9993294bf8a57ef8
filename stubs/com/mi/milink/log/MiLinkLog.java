/*
 * Stand-in for the MiLink log library, which can't be had here: one logger and one log file per id.
 */
package com.mi.milink.log;

import android.content.Context;

import com.mi.milink.log.logger.Logger;
import com.mi.milink.sdk.utils.MiLinkApp;

import java.io.File;

public final class MiLinkLog {
    private MiLinkLog() {
    }

    public static Logger get(int id) {
        return new Logger(getLogFile(id));
    }

    /**
     * The log file of an id under the app's files dir, or null before MiLink.init.
     */
    public static File getLogFile(int id) {
        Context app = MiLinkApp.getApp();
        return app == null ? null : new File(new File(app.getFilesDir(), "milink-log"), "milink-" + id + ".log");
    }
}
