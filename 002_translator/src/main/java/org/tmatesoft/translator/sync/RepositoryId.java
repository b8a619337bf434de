/*
 * Holds a 40-hex-digit SHA-1 name used as a repository identity. It is made either by hashing a
 * Subversion UUID or by checking an existing string, and equality and hash code follow that
 * string.
 */
package org.tmatesoft.translator.sync;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryId {

	private static final String DIGEST_ALGORITHM = "SHA-1";

	private final String value;

	@SneakyThrows
	public static RepositoryId fromSeed(String svnUuid) {
		// The seed gets the prefix "UUID:" and its UTF-8 bytes are hashed, with the platform
		// charset as a fallback. The same UUID always gives the same id, and the 20-byte digest
		// becomes a 40-character hex name.
		svnUuid = "UUID:" + svnUuid;
		byte[] data;
		try {
			data = svnUuid.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			data = svnUuid.getBytes();
		}

		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw TranslatorException.wrap(e);
		}
		messageDigest.update(data);
		ObjectId objectId = ObjectId.fromRaw(messageDigest.digest());
		return new RepositoryId(objectId.name());
	}

	@SneakyThrows
	public static RepositoryId fromString(String repoUid) {
		if (!ObjectId.isId(repoUid)) throw TranslatorException.create("Invalid repository id '%s'", repoUid);
		return new RepositoryId(repoUid);
	}

	private RepositoryId(String value) {
		this.value = value;
	}

	public boolean equals(Object o) {
		if ((this == o)) {
			return true;
		} else if (o == null || getClass() != o.getClass()) {
			return false;
		} else {
			RepositoryId that = (RepositoryId) o;
			return value.equals(that.value);
		}
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return value;
	}
}
