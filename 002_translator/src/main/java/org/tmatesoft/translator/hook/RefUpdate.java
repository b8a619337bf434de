/*
 * Reads the lines a Git hook receives on standard input and turns each well-formed one into an
 * immutable triple of ref name, old id and new id. parseStream splits the bytes on newline,
 * decodes each line as UTF-8 and passes it to parse, which matches it against a pattern and drops
 * lines that do not fit. Equality and hashing use all three fields, so updates can be compared or
 * kept in sets.
 */
package org.tmatesoft.translator.hook;

import app.rebase.BlobId;
import app.rebase.RefName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * <code>RefUpdate</code> is a reference update read from a hook's standard input.
 */
public class RefUpdate {

    // Each input line has the form:
    // <old-value> SP <new-value> SP <ref-name> LF
    //
    // <old-value> The old object name stored in the ref (40 hex digits)
    // <new-value> The new object name to be stored in the ref (40 hex digits)
    // <ref-name>  The full name of the ref being updated
    private static final String CHARSET_NAME = "UTF-8";
    /**
     * Accepts lowercase hex only. Uppercase ids, fewer than 40 digits or a missing ref name leave
     * the line unmatched, and the separators may be any run of whitespace.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("^([0-9a-f]{40})\\s+([0-9a-f]{40})\\s+(.+)$");

    public static List parseStream(InputStream input) throws TranslatorException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        List result = new ArrayList();

        while (true) {
            try {
                // Reads one byte at a time, consuming the stream up to its end.
                int b = input.read();

                // Bytes after the last newline are discarded at end of stream, so an unterminated
                // final line is never parsed.
                if (b < 0) {
                    break;
                }

                if (b == '\n') {
                    String line;

                    try {
                        // Each line is decoded separately, and the byte 0x0A never occurs inside a
                        // multibyte UTF-8 sequence, so no character is split between lines.
                        line = new String(buffer.toByteArray(), CHARSET_NAME);
                    } catch (UnsupportedEncodingException e) {
                        line = new String(buffer.toByteArray());
                    }

                    RefUpdate update = RefUpdate.parse(line);

                    // Unmatched or invalid lines are skipped silently, so the list may be shorter
                    // than the line count, or empty.
                    if (update != null) {
                        result.add(update);
                    }

                    buffer.reset();
                } else {
                    buffer.write((byte) (b & 0xFF));
                }
            } catch (IOException e) {
                throw TranslatorException.wrap(e, "Failed to parse hook input");
            }
        }

        return result;
    }

    public static RefUpdate parse(String line) {
        // Trimming removes a trailing carriage return from CRLF input before matching.
        line = line.trim();

        Matcher matcher = LINE_PATTERN.matcher(line);

        if (!matcher.find()) {
            return null;
        }

        String oldIdText = matcher.group(1);
        String newIdText = matcher.group(2);
        // The ref name is everything after the second separator, spaces included; for two ids
        // followed by "refs/heads/main" it is "refs/heads/main".
        String refNameText = matcher.group(3);

        ObjectId oldId;
        ObjectId newId;
        try {
            oldId = ObjectId.fromString(oldIdText);
            newId = ObjectId.fromString(newIdText);
        } catch (InvalidObjectIdException e) {
            // An id that fails conversion is logged and the line is dropped rather than aborting
            // the whole parse.
            ErrorLogger.getInstance().log(e);
            return null;
        }
        return new RefUpdate(RefName.parse(refNameText), BlobId.of(oldId), BlobId.of(newId));
    }

    private final RefName refName;
    private final BlobId oldId;
    private final BlobId newId;

    public RefUpdate(RefName refName, BlobId oldId, BlobId newId) {
        this.refName = refName;
        this.oldId = oldId;
        this.newId = newId;
    }

    public RefName getRefName() {
        return refName;
    }

    public BlobId getOldId() {
        return oldId;
    }

    public BlobId getNewId() {
        return newId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RefUpdate that = (RefUpdate) o;

        if (!newId.equals(that.newId)) return false;
        if (!oldId.equals(that.oldId)) return false;
        if (!refName.equals(that.refName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, using the usual multiplier 31.
        int result = refName.hashCode();
        result = 31 * result + oldId.hashCode();
        result = 31 * result + newId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Prints the fields in input order, old id, new id, ref name, separated by single spaces.
        sb.append(oldId).append(" ");
        sb.append(newId).append(" ");
        sb.append(refName);
        return sb.toString();
    }
}
