/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.internal.io.fs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

/**
 * The files of a local FSFS repository: db/format, db/current, the revision shards and the
 * transaction directories.
 */
public class FSFS {

    private final File root;
    private final File db;
    private long maxFilesPerDirectory;

    public FSFS(File repositoryRoot) {
        this.root = repositoryRoot;
        this.db = new File(repositoryRoot, "db");
    }

    /** Reads db/format: the format number and "layout sharded N" or "layout linear". */
    public void readDBFormat() throws SVNException {
        String[] lines = read(new File(db, "format")).split("\n");
        try {
            Integer.parseInt(lines[0].trim());
        } catch (NumberFormatException e) {
            throw corrupt("Format file '" + new File(db, "format") + "' contains an unexpected non-digit");
        }
        maxFilesPerDirectory = 0;
        for (String line : lines) {
            if (line.startsWith("layout sharded ")) {
                maxFilesPerDirectory = Long.parseLong(line.substring("layout sharded ".length()).trim());
            }
        }
    }

    /** The shard size; 0 when revisions are not sharded. */
    public long getMaxFilesPerDirectory() {
        return maxFilesPerDirectory;
    }

    /** The first number of db/current. */
    public long getYoungestRevision() throws SVNException {
        String current = read(new File(db, "current")).trim();
        try {
            return Long.parseLong(current.split("\\s+")[0]);
        } catch (NumberFormatException e) {
            throw corrupt("Corrupt 'current' file in '" + root + "'");
        }
    }

    public File getDBRevsDir() {
        return new File(db, "revs");
    }

    public File getRevisionPropertiesRoot() {
        return new File(db, "revprops");
    }

    /** db/revs/[shard/]rev; its shard directory is created if it is missing. */
    public File getNewRevisionFile(long revision) {
        return shardFile(getDBRevsDir(), revision);
    }

    /** db/revprops/[shard/]rev; its shard directory is created if it is missing. */
    public File getNewRevisionPropertiesFile(long revision) {
        return shardFile(getRevisionPropertiesRoot(), revision);
    }

    public File getTransactionDir(String txnName) {
        return new File(new File(db, "transactions"), txnName + ".txn");
    }

    /**
     * Walks up from path to the first directory that holds a repository (a "format" file and a
     * "db" directory); null when there is none. host names a network share.
     */
    public static String findRepositoryRoot(String host, String path) {
        File dir = host == null ? new File(path) : new File("\\\\" + host, path);
        for (; dir != null; dir = dir.getParentFile()) {
            if (new File(dir, "format").isFile() && new File(dir, "db").isDirectory()) {
                return host == null ? dir.getPath() : dir.getPath().substring(2 + host.length());
            }
        }
        return null;
    }

    private File shardFile(File parent, long revision) {
        if (maxFilesPerDirectory <= 0) {
            try {
                readDBFormat();
            } catch (SVNException e) {
                return new File(parent, String.valueOf(revision));
            }
        }
        File dir = maxFilesPerDirectory > 0 ? new File(parent, String.valueOf(revision / maxFilesPerDirectory)) : parent;
        dir.mkdirs();
        return new File(dir, String.valueOf(revision));
    }

    private static String read(File file) throws SVNException {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(720002), "Can't open file '" + file + "': " + e.getMessage()));
        }
    }

    private static SVNException corrupt(String message) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(160004), message));
    }
}
