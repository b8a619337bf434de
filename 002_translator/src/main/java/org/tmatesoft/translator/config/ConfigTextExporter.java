package org.tmatesoft.translator.config;

/**
 * Prepares text to be written as a config file: every line ends with a line feed, and no line
 * ends with spaces.
 */
public class ConfigTextExporter {

    public static String export(String text) {
        final StringBuilder result = new StringBuilder();
        for (String line : text.replace("\r\n", "\n").split("\n")) {
            result.append(line.replaceAll("\\s+$", "")).append('\n');
        }
        return result.toString().trim();
    }
}
