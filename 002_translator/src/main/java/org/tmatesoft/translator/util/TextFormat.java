package org.tmatesoft.translator.util;

/**
 * The line separator that text written by the program uses.
 */
public class TextFormat {

    private static final TextFormat DEFAULT = new TextFormat("\n");

    private final String lineSeparator;

    private TextFormat(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public static TextFormat getDefault() {
        return DEFAULT;
    }

    public String apply(String text) {
        return text.replace("\r\n", "\n").replace("\n", lineSeparator);
    }
}
