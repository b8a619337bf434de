/*
 * Keeps a config file encrypted on disk as a new random IV followed by the ciphertext of the
 * config's UTF-8 text. load splits the file into IV and ciphertext and parses the decrypted text,
 * and save does the reverse and overwrites the file. Cipher failures surface as the unchecked
 * ConfigSecurityException.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.tmatesoft.translator.registration.EncryptionKeys;

/**
 * A config file kept encrypted: a random IV, then the config's text through the cipher. A missing
 * or empty file reads as an empty config.
 */
public class EncryptedFileConfig extends FileBasedConfig {

    private final EncryptionKeys keys;

    public EncryptedFileConfig(File file, FS fs, EncryptionKeys keys) {
        super(file, fs);
        this.keys = keys;
    }

    @Override
    public void load() throws IOException, ConfigInvalidException {
        final File file = getFile();
        // Clearing first means that a missing or empty file leaves no entries from an earlier
        // load.
        clear();
        if (!file.isFile() || file.length() == 0) {
            return;
        }
        final byte[] data = Files.readAllBytes(file.toPath());
        // A file of exactly IV_LENGTH bytes has an IV but no ciphertext, so it counts as truncated
        // as well.
        if (data.length <= EncryptionKeys.IV_LENGTH) {
            throw new ConfigInvalidException("Truncated config file " + file);
        }
        try {
            final Cipher cipher = keys.createCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, EncryptionKeys.IV_LENGTH));
            // Only the bytes after the IV are decrypted: a file of IV_LENGTH + n bytes hands n
            // bytes to the cipher.
            final byte[] text = cipher.doFinal(data, EncryptionKeys.IV_LENGTH, data.length - EncryptionKeys.IV_LENGTH);
            fromText(new String(text, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new ConfigSecurityException(e);
        }
    }

    @Override
    public void save() throws IOException {
        final byte[] iv = new byte[EncryptionKeys.IV_LENGTH];
        // A new IV on each save makes the same text encrypt to different bytes.
        new SecureRandom().nextBytes(iv);
        final byte[] text;
        try {
            text = keys.createCipher(Cipher.ENCRYPT_MODE, iv).doFinal(toText().getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new ConfigSecurityException(e);
        }
        final File file = getFile();
        // Parent directories are created so that a first save into a new location succeeds.
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        // copyOf holds the IV and leaves room for the ciphertext, which arraycopy then fills in.
        final byte[] data = Arrays.copyOf(iv, iv.length + text.length);
        System.arraycopy(text, 0, data, iv.length, text.length);
        Files.write(file.toPath(), data);
    }
}
