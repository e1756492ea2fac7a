/*
 * Each call opens the log file in append mode, writes one line as timestamp, colon, space and
 * text, and closes it again, so lines pile up across calls.
 */
package com.obtera.ds.jokercontrol;

import com.obtera.ds.tytanbt.Common;

import java.io.FileWriter;

/** The Joker Control console's lines, time-stamped and appended to the file of LogFiles. */
class ConsoleLog {

    static String timeStamp() {
        return Common.getCurrentTime();
    }

    static void write(String line) {
        try (FileWriter writer = new FileWriter(LogFiles.getPath(), true)) {
            writer.write(timeStamp() + ": " + line + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
