/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Collects an editor drive and sends it through svnmucc as one commit against its base revision
 * (the lowest revision the drive opened) at closeEdit; svn:date is set after the commit. A local
 * file:// repository is committed to through a twin directory that links to its files but has no
 * hooks, so a commit the program makes never waits on the repository's own hooks.
 */
final class CommitEditor implements ISVNEditor {

    private static final Pattern COMMITTED = Pattern.compile("r(\\d+) committed by (.*) at (\\S+)");

    /** One changed path of the commit, in drive order. */
    private static final class Change {
        final String path;
        final String action;
        final boolean dir;
        String copyPath;
        long copyRevision = -1;
        File text;
        final Map<String, SVNPropertyValue> properties = new LinkedHashMap<String, SVNPropertyValue>();

        Change(String path, String action, boolean dir) {
            this.path = path;
            this.action = action;
            this.dir = dir;
        }
    }

    private final SVNRepository session;
    private final SVNURL root;
    private final String base;
    private final String message;
    private final SVNProperties revisionProperties;
    private final List<Change> changes = new ArrayList<Change>();
    private final Deque<Change> dirs = new ArrayDeque<Change>();
    private final Map<String, Change> files = new LinkedHashMap<String, Change>();
    private final List<OutputStream> streams = new ArrayList<OutputStream>();
    private final List<File> temporary = new ArrayList<File>();
    private long baseRevision = -1;

    CommitEditor(SVNRepository session, SVNURL root, String message, SVNProperties revisionProperties) {
        this.session = session;
        this.root = root;
        this.base = SVNPathUtil.getRelativePath(root.getPath(), session.getLocation().getPath());
        this.message = message == null ? "" : message;
        this.revisionProperties = revisionProperties;
    }

    public void targetRevision(long revision) {
    }

    public void openRoot(long revision) {
        base(revision);
        dirs.push(new Change(base, "change", true));
    }

    public void deleteEntry(String path, long revision) {
        base(revision);
        changes.add(new Change(full(path), "delete", false));
    }

    public void absentDir(String path) {
    }

    public void absentFile(String path) {
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        dirs.push(add(path, true, copyFromPath, copyFromRevision));
    }

    public void openDir(String path, long revision) {
        base(revision);
        dirs.push(new Change(full(path), "change", true));
    }

    public void changeDirProperty(String name, SVNPropertyValue value) {
        Change dir = dirs.peek();
        if (!"add".equals(dir.action) && dir.properties.isEmpty()) {
            changes.add(dir);
        }
        dir.properties.put(name, value);
    }

    public void closeDir() {
        dirs.pop();
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        files.put(path, add(path, false, copyFromPath, copyFromRevision));
    }

    public void openFile(String path, long revision) {
        base(revision);
        Change file = new Change(full(path), "change", false);
        changes.add(file);
        files.put(path, file);
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        files.get(path).properties.put(name, value);
    }

    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        files.get(path).text = temporaryFile(new byte[0]);
    }

    /**
     * The diffWindow argument is ignored, and every byte written to the returned stream is
     * appended to the file's full new text. SVNKit instead applies the window's instructions,
     * which may copy ranges from the base text.
     */
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
        try {
            OutputStream stream = new FileOutputStream(files.get(path).text, true);
            streams.add(stream);
            return stream;
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    public void textDeltaEnd(String path) throws SVNException {
        closeStreams();
    }

    /** Checks the new text against textChecksum (MD5) when both are there. */
    public void closeFile(String path, String textChecksum) throws SVNException {
        Change file = files.remove(path);
        if (file.text == null && "add".equals(file.action) && file.copyPath == null) {
            file.text = temporaryFile(new byte[0]);
        }
        if (file.text != null && textChecksum != null) {
            try {
                String actual = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.text.toPath())));
                if (!actual.equalsIgnoreCase(textChecksum)) {
                    throw new SVNException(SVNErrorMessage.create(SVNErrorCode.CHECKSUM_MISMATCH,
                            "Checksum mismatch for '" + file.path + "': expected " + textChecksum + ", actual " + actual));
                }
            } catch (IOException e) {
                throw ioError(e);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        if ("change".equals(file.action) && file.text == null && file.properties.isEmpty()) {
            changes.remove(file);
        }
    }

    /** Null when the drive changed nothing: no revision is made. */
    public SVNCommitInfo closeEdit() throws SVNException {
        try {
            closeStreams();
            if (changes.isEmpty()) {
                return null;
            }
            return mucc(revisionProperties == null ? null : revisionProperties.getStringValue("svn:date"));
        } finally {
            abortEdit();
        }
    }

    public void abortEdit() {
        closeStreams();
        for (File file : temporary) {
            file.delete();
        }
        temporary.clear();
        changes.clear();
    }

    private Change add(String path, boolean dir, String copyFromPath, long copyFromRevision) {
        Change change = new Change(full(path), "add", dir);
        if (copyFromPath != null) {
            change.copyPath = copyFromPath.contains("://") ? SVNPathUtil.getRelativePath(root.toString(), copyFromPath)
                    : copyFromPath.startsWith("/") ? copyFromPath.substring(1) : full(copyFromPath);
            change.copyRevision = copyFromRevision;
        }
        changes.add(change);
        return change;
    }

    /** svnmucc: the changes as actions on paths below the root. */
    private SVNCommitInfo mucc(String date) throws SVNException {
        File twin = "file".equals(root.getProtocol()) ? twin(new File(root.getPath())) : null;
        String url = twin == null ? root.toString() : SVNURL.fromFile(twin).toString();
        String out;
        try {
            List<String> command = new ArrayList<String>(List.of("svnmucc", "-U", url, "-m", message, "-X", actions(url).getAbsolutePath()));
            if (baseRevision >= 0) {
                command.addAll(List.of("-r", String.valueOf(baseRevision)));
            }
            if (revisionProperties != null) {
                for (Map.Entry<String, SVNPropertyValue> property : revisionProperties.asMap().entrySet()) {
                    if (!"svn:date".equals(property.getKey())) {
                        command.addAll(List.of("--with-revprop", property.getKey() + "=" + property.getValue()));
                    }
                }
            }
            out = new String(SvnTool.run(session.authentication, null, null, command.toArray(new String[0])), StandardCharsets.UTF_8);
        } catch (SVNException e) {
            SVNErrorMessage error = e.getErrorMessage();
            throw twin == null ? e : new SVNException(SVNErrorMessage.create(error.getErrorCode(), error.getMessage().replace(url, root.toString())));
        } finally {
            if (twin != null) {
                SVNFileUtil.deleteAll(twin, true);
            }
        }
        Matcher committed = COMMITTED.matcher(out);
        if (!committed.find()) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "Unexpected svnmucc output: " + out));
        }
        long revision = Long.parseLong(committed.group(1));
        if (date != null && twin != null) {
            File value = temporaryFile(date.getBytes(StandardCharsets.UTF_8));
            SvnTool.run(null, null, null, "svnadmin", "setrevprop", root.getPath(), "-r", String.valueOf(revision), "svn:date", value.getAbsolutePath());
        } else if (date != null) {
            SvnTool.run(session.authentication, null, null, "svn", "propset", "--revprop", "-r", String.valueOf(revision), "svn:date", date, root.toString());
        }
        return new SVNCommitInfo(revision, committed.group(2), SVNDate.parseDate(date != null ? date : committed.group(3)));
    }

    /** The changes as svnmucc actions, one argument a line, in a file. */
    private File actions(String url) throws SVNException {
        List<String> args = new ArrayList<String>();
        for (Change change : changes) {
            if ("delete".equals(change.action)) {
                add(args, "rm", target(url, change.path));
                continue;
            }
            if (change.copyPath != null) {
                add(args, "cp", String.valueOf(change.copyRevision), target(url, change.copyPath), target(url, change.path));
            } else if (change.dir && "add".equals(change.action)) {
                add(args, "mkdir", target(url, change.path));
            }
            if (change.text != null) {
                add(args, "put", change.text.getAbsolutePath(), target(url, change.path));
            }
            for (Map.Entry<String, SVNPropertyValue> property : change.properties.entrySet()) {
                if (property.getValue() == null) {
                    add(args, "propdel", property.getKey(), target(url, change.path));
                } else {
                    add(args, "propsetf", property.getKey(), temporaryFile(property.getValue().getBytes()).getAbsolutePath(), target(url, change.path));
                }
            }
        }
        return temporaryFile(String.join("\n", args).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A new directory whose format, db, conf and locks link to the repository's own and whose
     * hooks directory is empty: the same repository, opened without its hooks.
     */
    private static File twin(File repository) throws SVNException {
        File twin = SVNFileUtil.createTempDirectory(null);
        try {
            for (String name : new String[] {"format", "db", "conf", "locks"}) {
                Files.createSymbolicLink(new File(twin, name).toPath(), new File(repository, name).getAbsoluteFile().toPath());
            }
            Files.createDirectory(new File(twin, "hooks").toPath());
            return twin;
        } catch (IOException e) {
            SVNFileUtil.deleteAll(twin, true);
            throw ioError(e);
        }
    }

    /** A path below the root as svnmucc takes it; the root itself as its URL. */
    private static String target(String url, String path) {
        return path.isEmpty() ? url : path;
    }

    private static void add(List<String> args, String... action) {
        for (String arg : action) {
            args.add(arg);
        }
    }

    private void base(long revision) {
        if (revision >= 0 && (baseRevision < 0 || revision < baseRevision)) {
            baseRevision = revision;
        }
    }

    private String full(String path) {
        String relative = path.startsWith("/") ? path.substring(1) : path;
        return base.isEmpty() ? relative : relative.isEmpty() ? base : base + "/" + relative;
    }

    private File temporaryFile(byte[] content) throws SVNException {
        try {
            File file = File.createTempFile("svn-commit", ".tmp");
            Files.write(file.toPath(), content);
            temporary.add(file);
            return file;
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    private void closeStreams() {
        for (OutputStream stream : streams) {
            try {
                stream.close();
            } catch (IOException e) {
                // the text was written; a failed close changes nothing
            }
        }
        streams.clear();
    }

    private static SVNException ioError(IOException e) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(720000), e.getMessage()));
    }
}
