package org.tmatesoft.translator.license;

/**
 * One message on the program's registration, shown to the user.
 */
public class RegistrationEntry {

    private final String message;

    public RegistrationEntry(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
