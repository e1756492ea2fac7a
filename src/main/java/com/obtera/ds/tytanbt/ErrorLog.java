package com.obtera.ds.tytanbt;

/**
 * Callers pay only for building the message string.
 */
public class ErrorLog {
    // logging is disabled, messages are dropped
    static void log(String text)
    {
    }
}
