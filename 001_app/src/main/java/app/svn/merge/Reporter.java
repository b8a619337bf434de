/*
 * Builds the Git tree of one branch at one revision from a stream of edit calls. enterDir starts
 * from an empty file map, while openDirEntry fills the map from the tree of the commit the branch
 * ref resolves to. deleteEntry drops entries, and closeFile fetches the file's text and properties
 * from Subversion at the revision set by targetRevision. flush then writes the map as a tree.
 * targetRevision and one of the two entry methods must come before closeFile, which reads the
 * revision and the branch. replay turns a branch's edit entries into calls on any editor.
 */
package app.svn.merge;

import app.rebase.BlobId;
import app.rebase.Change;
import app.svn.remote.EditEntry;
import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteAccess;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Builds the Git tree of a branch in a revision: it starts from the branch's previous tree (openDirEntry) or from an
 * empty one (enterDir), takes each file edit by reading the file and its properties from Subversion at the revision
 * (svn:executable and svn:special give the file mode), and writes the tree on flush.
 */
public class Reporter extends BaseFetchEditor {

  private final GitConfigSource repository;
  private final RemoteAccess remote;
  /**
   * Opened on the first closeFile, at the remote root, and reused for every later file.
   */
  private SVNRepository svn;
  private boolean enabled = true;
  private Change branch;
  private long revision;
  /**
   * File entries of the branch keyed by path; sorted order lets deleteEntry find a directory's
   * contents as one contiguous run.
   */
  private final TreeMap<String, DirCacheEntry> files = new TreeMap<String, DirCacheEntry>();
  /**
   * Null until flush runs after the last enterDir; enterDir resets it.
   */
  private BlobId tree;

  public Reporter(GitConfigSource repository, RemoteAccess remote) {
    this.repository = repository;
    this.remote = remote;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /** Sends the edits of the branch to the editor: deletions, then each file and directory opened or added. */
  public void replay(Collection<EditEntry> entries, DeltaEditor editor, long revision) {
    for (EditEntry entry : entries) {
      // A replaced entry ('R') is deleted first and then added again below; a deleted one ('D') is
      // only deleted.
      if (entry.getAction() == 'D' || entry.getAction() == 'R') {
        editor.deleteEntry(entry.getPath(), revision);
      }
      if (entry.getAction() != 'D') {
        // Any action but 'M' is sent as an add, with the entry's copy source.
        EditItem node = new EditNode(entry.getPath(), entry.isFile(), entry.getAction() != 'M', entry.getCopyFrom(),
            entry.getCopyRevision());
        node.replay(editor, revision);
        // Each node is closed right after it is replayed, so an entry's edits never stay open
        // across later entries.
        node.closeNode(editor, null);
      }
    }
  }

  @Override
  public void targetRevision(long revision) {
    this.revision = revision;
  }

  @Override
  public void enterDir(Change dir, String path, long rev) {
    branch = dir;
    files.clear();
    tree = null;
  }

  @Override
  @SneakyThrows
  public void openDirEntry(Change dir, long rev) {
    enterDir(dir, null, rev);
    BlobId head = repository.resolveBlob(dir.getBranch());
    // When the branch ref does not resolve, the branch starts with an empty tree.
    if (head == null) {
      return;
    }
    TreeWalk walk = new TreeWalk(repository.getRepository());
    try {
      // A recursive walk yields only files and links, so the map never holds directory entries.
      walk.setRecursive(true);
      walk.addTree(repository.getTreeOfCommit(head).toObjectId());
      while (walk.next()) {
        DirCacheEntry entry = new DirCacheEntry(walk.getPathString());
        entry.setFileMode(walk.getFileMode(0));
        entry.setObjectId(walk.getObjectId(0));
        files.put(walk.getPathString(), entry);
      }
    } finally {
      walk.release();
    }
  }

  @Override
  public void deleteEntry(String path, long revision) {
    files.remove(path);
    // Removes everything below the path as well. For "a", the tail map starts at "a/", so it
    // covers "a/b" and "a/c/d". "a0" sorts after them because '0' comes after '/', so the loop
    // stops there.
    for (Iterator<String> it = files.tailMap(path + "/").keySet().iterator(); it.hasNext(); ) {
      if (!it.next().startsWith(path + "/")) {
        break;
      }
      it.remove();
    }
  }

  @Override
  @SneakyThrows
  public void closeFile(String path, String checksum) {
    if (svn == null) {
      svn = remote.openRepositoryForUrl(remote.getRemoteRoot(), false);
    }
    SVNProperties properties = new SVNProperties();
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    // Branch paths are relative to the branch, so the branch name is put in front unless the
    // branch is the root itself.
    String svnPath = branch.getName().isEmpty() ? path : branch.getName() + "/" + path;
    svn.getFile(svnPath, revision, properties, content);
    byte[] bytes = content.toByteArray();
    FileMode mode = FileMode.REGULAR_FILE;
    String special = new String(bytes, StandardCharsets.UTF_8);
    // A symlink needs both svn:special and text starting with "link ". The rest of the text
    // becomes the blob, so "link ../x" is stored as "../x". Otherwise svn:executable marks the
    // file as executable, and anything else is a regular file.
    if (properties.getStringValue("svn:special") != null && special.startsWith("link ")) {
      mode = FileMode.SYMLINK;
      bytes = special.substring("link ".length()).getBytes(StandardCharsets.UTF_8);
    } else if (properties.getStringValue("svn:executable") != null) {
      mode = FileMode.EXECUTABLE_FILE;
    }
    DirCacheEntry entry = new DirCacheEntry(path);
    entry.setFileMode(mode);
    entry.setObjectId(repository.writeBlob(bytes).toObjectId());
    files.put(path, entry);
  }

  /** Writes the tree of the branch. */
  @SneakyThrows
  public void flush() {
    DirCache index = DirCache.newInCore();
    DirCacheBuilder builder = index.builder();
    for (Map.Entry<String, DirCacheEntry> entry : files.entrySet()) {
      builder.add(entry.getValue());
    }
    builder.finish();
    ObjectInserter inserter = repository.getRepository().newObjectInserter();
    try {
      // writeTree builds the tree, including its subtrees, from the flat path entries; flushing
      // the inserter before the inserter is released makes the objects readable.
      ObjectId id = index.writeTree(inserter);
      inserter.flush();
      tree = BlobId.of(id);
    } finally {
      inserter.release();
    }
  }

  public BlobId getTree() {
    return tree;
  }
}
