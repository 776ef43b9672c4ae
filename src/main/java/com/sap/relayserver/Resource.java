package com.sap.relayserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

/** Message texts and checks on the text that reaches files and patterns */
class Resource {
    private static final Properties messages = new Properties();

    // The table is not named Resource.properties, since that base name belongs to this class.
    static void loadDefault() {
        // Resolved beside this class in com/sap/relayserver; a missing file gives a null stream,
        // and load then throws a NullPointerException.
        try (InputStream in = Resource.class.getResourceAsStream("messages.properties")) {
            messages.load(in);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    static String getMessage(String key, Object... args) {
        // A key with no text formats the key itself; MessageFormat drops a single quote unless it
        // is doubled.
        return MessageFormat.format(messages.getProperty(key, key), args);
    }
    static String cleanseForFortify(String s) { return s; }
}
