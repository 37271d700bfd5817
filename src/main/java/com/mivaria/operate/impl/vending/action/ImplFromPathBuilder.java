/*
 * Collects non-empty parts in order and joins them with "-". For example, append("a"), append("")
 * and append("b") build "a-b", and no parts build "".
 */
package com.mivaria.operate.impl.vending.action;

import java.util.ArrayList;
import java.util.List;

/**
 * The trace of where a route came from, its parts joined by "-".
 */
public class ImplFromPathBuilder {

    private final List<String> parts = new ArrayList<>();

    public ImplFromPathBuilder append(String part) {
        if (part != null && !part.isEmpty()) {
            parts.add(part);
        }
        return this;
    }

    public ImplFromPathBuilder appendWithArgs(String format, String arg1, String arg2) {
        // The formatted text goes through append, so a format that yields "" is dropped.
        return append(String.format(format, arg1, arg2));
    }

    public String build() {
        return String.join("-", parts);
    }
}
