package com.nornelia.yr;

/**
 * Simple class used for logging
 */
public class LogItem {
    /**
     * Logged text
     */
    public String text;
    /**
     * Logged time
     */
    public long time;
}
