/*
 * Checks that RegistrationInfo.read refuses key files. Malformed text fails with a
 * KeyFormatException that carries a specific message, while a well-formed key that can't be
 * verified fails with a RegistrationException of another kind that names the file. keyFile writes
 * the given text as UTF-8 into a fresh temporary file.
 */
package org.tmatesoft.translator.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.registry.KeyFormatException;

/**
 * A key file is refused when it is malformed, and when it is well formed but can't be verified.
 */
public class RegistrationKeyTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File keyFile(String text) throws Exception {
        final File file = temp.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void malformedKeyIsRefusedWithItsMessage() throws Exception {
        try {
            // The message quotes the offending limits value exactly as it appears in the file.
            RegistrationInfo.read(keyFile("id=1\ntype=PAID\nsignature=abc\nlimits=10/x\n"));
            fail();
        } catch (KeyFormatException e) {
            assertEquals("Malformed limit '10/x' in registration key.", e.getMessage());
        }
        try {
            // A key with only a type is refused for its missing fields; only the "are required"
            // part of the message is checked.
            RegistrationInfo.read(keyFile("type=PAID\n"));
            fail();
        } catch (KeyFormatException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("are required"));
        }
    }

    @Test
    public void wellFormedKeyIsRefusedUnlessVerified() throws Exception {
        // Two comma-separated limits and an expiry pass the format checks, so the failure comes
        // only from verifying the signature.
        final File key = keyFile("id=1\ntype=PAID\nsignature=abc\nlimits=10/1, 25/3\nexpires=2030-01-01\n");
        try {
            RegistrationInfo.read(key);
            fail();
        } catch (RegistrationException e) {
            assertFalse(e instanceof KeyFormatException);
            // The file appears in the message through File.toString, which is its path.
            assertEquals("Registration key '" + key + "' can not be verified.", e.getMessage());
        }
    }
}
