/*
 * Reads a named class-path resource whole and decodes it as UTF-8 text; a missing resource or a
 * failed read becomes a TranslatorException naming the key.
 */
package org.tmatesoft.translator.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text resources of the program, named by key, from the resources folder beside this class.
 */
public class Resources {

    private static final Resources INSTANCE = new Resources();

    public static Resources getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        // The key resolves against this class's package unless it starts with '/'.
        try (InputStream in = Resources.class.getResourceAsStream(key)) {
            if (in == null) {
                throw TranslatorException.create("Resource '%s' is missing.", key);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw TranslatorException.wrapWithMessage(e, "Failed to read resource '%s'.", key);
        }
    }
}
