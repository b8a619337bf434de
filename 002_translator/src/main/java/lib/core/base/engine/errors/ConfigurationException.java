package lib.core.base.engine.errors;

import app.errors.AppException;

/**
 * The mirror's configuration lacks what a translation needs.
 */
public class ConfigurationException extends AppException {

    public ConfigurationException(String message) {
        super(message);
    }
}
