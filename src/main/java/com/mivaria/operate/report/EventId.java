package com.mivaria.operate.report;

/**
 * Where the user came from, sent with the user-center events.
 */
public class EventId {

    public static class EventAttribute {
        public static String loginEntrance = "";
        public static String accountEntrance = "";
        public static String accountChangeEntrance = "";
        public static String reportSource = "";
    }
}
