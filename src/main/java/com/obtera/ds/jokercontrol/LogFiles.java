/*
 * Resolves the log file inside the app's private files directory, through JokerControlActivity's
 * static instance.
 */
package com.obtera.ds.jokercontrol;

import java.io.File;

/** Where the Joker Control console is written. */
class LogFiles {

    static String getPath() {
        return new File(JokerControlActivity.instance.getFilesDir(), "console_log.txt").getPath();
    }
}
