package com.mivaria.operate.main;

/**
 * An event the SDK posts on its bus. Code 3: an SDK page closed.
 */
public class PublicEvent {

    public static final int PAGE_CLOSED = 3;

    public final int code;

    private PublicEvent(int code) {
        this.code = code;
    }

    public static PublicEvent obtain(int code) {
        return new PublicEvent(code);
    }
}
