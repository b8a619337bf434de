package org.tmatesoft.translator.config;

/**
 * A config file whose content can't be read.
 */
public class ConfigDataException extends RuntimeException {

    public ConfigDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
