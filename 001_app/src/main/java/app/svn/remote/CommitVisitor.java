/*
 * Sends the difference between two trees of a branch to a commit editor positioned in the branch
 * directory. onBegin and onEnd must be called as a nested walk. onBegin deletes, adds or opens
 * each changed path and sends file text and properties. onEnd closes each directory that onBegin
 * added or opened. Moved paths become copies from the old branch location at the copy revision.
 * changes records whether any edit other than opening a directory was sent.
 */
package app.svn.remote;

import app.rebase.BlobId;
import app.rebase.Change;
import app.rebase.EntryType;
import app.rebase.FetchReporter;
import app.rebase.ProgressMessage;
import app.rebase.RefChange;
import app.rebase.RefChangeListener;
import app.rebase.SvnRepoContext;
import app.svn.merge.DeltaEditor;
import app.svn.merge.PathFilter;
import app.svn.remote.depth.DepthLevel;
import app.svn.remote.tree.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Sends the difference of two trees of a branch to a commit editor that stands in the branch directory (sourcePath):
 * deleted paths are deleted, moved ones added as copies of their source in the old branch (targetPath, or sourcePath
 * when it is null) at the copy revision, added ones added, and changed files sent with their new text and properties.
 */
public class CommitVisitor implements RefChangeListener {

  private final GitConfigSource repository;
  private final DeltaEditor editor;
  private final String sourcePath;
  /**
   * Where copy sources are looked up: targetPath, or sourcePath when targetPath is null.
   */
  private final String copyBase;
  private final long baseRevision;
  /**
   * A copy revision of -1 falls back to the base revision.
   */
  private final long copyRevision;
  private final HashMap moves;
  private final PathFilter filter;
  private final Change branch;
  private final FetchReporter reporter;
  /**
   * Directories that onBegin added or opened, so onEnd closes exactly those.
   */
  private final Set<String> sent = new HashSet<String>();
  private boolean changes;

  public CommitVisitor(GitConfigSource repository, DeltaEditor editor, String sourcePath, String targetPath,
      long baseRevision, long copyRevision, HashMap moves, PathFilter filter, Change branch, DepthLevel depth,
      List deletes, List additions, List updates, Node sourceTree, Node targetTree, FetchReporter reporter) {
    this.repository = repository;
    this.editor = editor;
    this.sourcePath = sourcePath;
    this.copyBase = targetPath == null ? sourcePath : targetPath;
    this.baseRevision = baseRevision;
    this.copyRevision = copyRevision == -1 ? baseRevision : copyRevision;
    this.moves = moves;
    this.filter = filter;
    this.branch = branch;
    this.reporter = reporter;
  }

  public boolean hasChanges() {
    return changes;
  }

  public void onBegin(RefChange change) {
    String path = change.getPath();
    SvnRepoContext before = change.getEntry(0);
    SvnRepoContext after = change.getEntry(1);
    // A dirty after side is treated as a deletion, so the path's kind has to come from the before
    // side.
    boolean file = after.isDirty() ? !before.getConfig().isDirectory() : !after.getConfig().isDirectory();
    String source = (String) moves.get(path);
    // Paths the filter matches are skipped. A path that is not moved and has both sides present
    // and identical is skipped as well.
    if (filter.matches(branch, path, file)
        || (source == null && !before.isDirty() && !after.isDirty() && !differs(before, after))) {
      return;
    }
    String target = PathUtils.join(sourcePath, path);
    // The path keeps existing but switches between file and directory, so it must be deleted and
    // then added afresh.
    boolean replaced = !before.isDirty() && source == null && before.getConfig().isDirectory() != !file;
    if (after.isDirty() || replaced) {
      // A path dirty on both sides was never in the old tree, so there is nothing to delete.
      if (before.isDirty()) {
        return;
      }
      reporter.reportEntry(baseRevision, path, true, file ? ProgressMessage.DELETING_FILE : ProgressMessage.DELETING_DIRECTORY, -1);
      editor.deleteEntry(target, baseRevision);
      changes = true;
      if (after.isDirty()) {
        return;
      }
      // Clearing before after the delete makes the following step add the new node instead of
      // opening it.
      before = null;
    }
    // A moved path is always added as a copy, even when its old location existed.
    boolean add = before == null || before.isDirty() || source != null;
    String copyFrom = source == null ? null : PathUtils.join(copyBase, source);
    // A moved path keeps before as its base, so only the properties and text that differ from it
    // are sent.
    SvnRepoContext old = add && source == null ? null : before;
    if (!file) {
      reporter.reportEntry(baseRevision, path, true, add ? ProgressMessage.ADDING_DIRECTORY : ProgressMessage.OPENING_DIRECTORY, -1);
      if (add) {
        editor.addDir(target, copyFrom, copyFrom == null ? -1 : copyRevision);
      } else {
        editor.openDir(target, baseRevision);
      }
      sent.add(path);
      // Opening a directory alone does not count as a change, but adding one does.
      changes = changes || add;
      return;
    }
    reporter.reportEntry(baseRevision, path, true, add ? ProgressMessage.ADDING_FILE : ProgressMessage.OPENING_FILE, -1);
    if (add) {
      editor.addFile(target, copyFrom, copyFrom == null ? -1 : copyRevision);
    } else {
      editor.openFile(target, baseRevision);
    }
    // A fresh add with no base compares against an empty map, so every property is sent.
    sendProperties(target, old == null ? new HashMap() : old.getRemotes(), after.getRemotes());
    String checksum = null;
    // Text is sent only when there is no base or the content differs, and the checksum stays null
    // otherwise.
    if (old == null || !old.getHead().equals(after.getHead())) {
      checksum = sendText(target, after);
    }
    editor.closeFile(target, checksum);
    changes = true;
  }

  public void onEnd(RefChange change) {
    if (sent.remove(change.getPath())) {
      editor.closeDir();
    }
  }

  private boolean differs(SvnRepoContext before, SvnRepoContext after) {
    return before.getConfig() != after.getConfig() || !before.getHead().equals(after.getHead())
        || !before.getRemotes().equals(after.getRemotes());
  }

  private void sendProperties(String target, Map before, Map after) {
    // Names missing from the new map are sent with a null value, which removes them.
    for (Object name : before.keySet()) {
      if (!after.containsKey(name)) {
        editor.changeFileProperty(target, (String) name, null);
      }
    }
    for (Object name : after.keySet()) {
      // New or changed values are sent and equal ones are left out.
      if (!after.get(name).equals(before.get(name))) {
        editor.changeFileProperty(target, (String) name, (SVNPropertyValue) after.get(name));
      }
    }
  }

  /** Sends the new text in full; a special file's text is "link " and its target. Returns the text's MD5. */
  @SneakyThrows
  private String sendText(String target, SvnRepoContext entry) {
    byte[] text = repository.readBlobBytes(entry.getHead());
    if (entry.getConfig() == EntryType.SYMLINK && entry.getRemotes().containsKey("svn:special")) {
      byte[] link = new byte[text.length + 5];
      // Prepends the five bytes "link ", so a 3-byte target "a/b" becomes the 8-byte text "link
      // a/b".
      System.arraycopy("link ".getBytes("US-ASCII"), 0, link, 0, 5);
      System.arraycopy(text, 0, link, 5, text.length);
      text = link;
    }
    reporter.reportEntry(baseRevision, target, true, ProgressMessage.SENDING_DELTA, -1);
    editor.applyTextDelta(target, null);
    // The whole text is written into the one stream opened for an empty diff window, and the
    // stream is closed before textDeltaEnd.
    OutputStream stream = editor.textDeltaChunk(target, new SVNDiffWindow());
    try {
      stream.write(text);
    } finally {
      stream.close();
    }
    editor.textDeltaEnd(target);
    return toHex(MessageDigest.getInstance("MD5").digest(text));
  }

  private static String toHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      // Masking with 0xff keeps negative bytes positive, so -1 becomes "ff". Each byte gives two
      // characters, so a 16-byte MD5 gives 32.
      hex.append(String.format("%02x", b & 0xff));
    }
    return hex.toString();
  }
}
