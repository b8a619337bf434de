package app.git.attributes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.eclipse.jgit.lib.Constants;

/** One digest over the directories and contents of all the .gitattributes files it is given. */
class DigestCollector implements ContentVisitor {

	private final MessageDigest digest = Constants.newMessageDigest();

	public void accept(final String path, final byte[] content) {
		digest.update(path.getBytes(StandardCharsets.UTF_8));
		digest.update((byte) 0);
		digest.update(Integer.toString(content.length).getBytes(StandardCharsets.UTF_8));
		digest.update((byte) 0);
		digest.update(content);
	}

	public byte[] getDigest() {
		return digest.digest();
	}

}
