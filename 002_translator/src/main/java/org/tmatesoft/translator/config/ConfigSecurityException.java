package org.tmatesoft.translator.config;

/**
 * A config file that can't be encrypted or decrypted; the cause tells why.
 */
public class ConfigSecurityException extends RuntimeException {

    public ConfigSecurityException(Throwable cause) {
        super(cause);
    }
}
