package org.tmatesoft.translator.registration;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ciphers of the program's encrypted files. CONFIG, for the registration store, is AES with a
 * key drawn from its own name: it keeps the store from casual edits and holds no secret.
 */
public enum EncryptionKeys {
    CONFIG;

    public static final int IV_LENGTH = 16;

    public Cipher createCipher(int mode, byte[] iv) throws GeneralSecurityException {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(name().getBytes(StandardCharsets.UTF_8));
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
