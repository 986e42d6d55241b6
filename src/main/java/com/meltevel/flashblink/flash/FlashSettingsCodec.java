/*
 * Joins the fields with "|" and splits them back; for example, encode("Chat", 380, 370, 75) gives
 * "Chat|380|370|75".
 */
package com.meltevel.flashblink.flash;

import java.util.regex.Pattern;

/**
 * Turns a name and its flash timings into the one string stored per app or contact, and back:
 * fields in the order name, on, off, count.
 */
public class FlashSettingsCodec {

    private static final String SEPARATOR = "|";
    private static final int FIELD_COUNT = 4;
    private static FlashSettingsCodec instance;

    public static FlashSettingsCodec getInstance() {
        if (instance == null) {
            instance = new FlashSettingsCodec();
        }
        return instance;
    }

    public String encode(String name, int onMillis, int offMillis, int count) {
        return name + SEPARATOR + onMillis + SEPARATOR + offMillis + SEPARATOR + count;
    }

    public String[] decode(String text) {
        // Quoted because a bare "|" is a regex alternation that would split between every
        // character; an entry such as "Chat" decodes to one field, fewer than getFieldCount.
        return text.split(Pattern.quote(SEPARATOR));
    }

    public int getFieldCount() {
        return FIELD_COUNT;
    }
}
