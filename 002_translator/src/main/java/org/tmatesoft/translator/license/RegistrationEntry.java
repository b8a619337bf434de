package org.tmatesoft.translator.license;

/**
 * One message on the program's registration, shown to the user: a broken licence rule and its
 * text.
 */
public class RegistrationEntry {

    private final LicenseViolationType type;
    private final String message;

    public RegistrationEntry(LicenseViolationType type, String format, Object... args) {
        this.type = type;
        this.message = String.format(format, args);
    }

    public LicenseViolationType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
