package com.mivaria.operate.impl.report;

/**
 * Where the game tool's events came from.
 */
public class ImplEventId {

    public static class EventAttribute {
        public static String referrer = "";
    }
}
