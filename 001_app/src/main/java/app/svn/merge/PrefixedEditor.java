package app.svn.merge;

import app.svn.remote.EditEntry;
import app.svn.remote.PathUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Moves a commit's edits below a prefix: a drive on a session at the repository root edits paths relative to the
 * prefix. The prefix's directories are opened after the root, or added where an entry registers them as added, and
 * closed before the edit ends.
 */
public class PrefixedEditor extends FilterEditor {

  private final String prefix;
  private final Set<String> added = new HashSet<String>();
  private int opened;

  public PrefixedEditor(DeltaEditor delegate, String prefix) {
    super(delegate);
    this.prefix = prefix == null ? "" : prefix;
  }

  public void registerEntry(EditEntry entry) {
    if (entry.getAction() == 'A') {
      added.add(entry.getPath());
    }
  }

  private String full(String path) {
    return prefix.isEmpty() ? path : path.isEmpty() ? prefix : PathUtils.join(prefix, path);
  }

  @Override
  public void openRoot(long revision) {
    super.openRoot(revision);
    for (String dir : PathUtils.prefixes(prefix, 1, true)) {
      if (added.contains(dir)) {
        super.addDir(dir, null, -1);
      } else {
        super.openDir(dir, revision);
      }
      opened++;
    }
  }

  @Override
  public SVNCommitInfo closeEdit() throws SVNException, IOException {
    for (; opened > 0; opened--) {
      super.closeDir();
    }
    return super.closeEdit();
  }

  @Override
  public void deleteEntry(String path, long revision) {
    super.deleteEntry(full(path), revision);
  }

  @Override
  public void addDir(String path, String copyFrom, long copyRevision) {
    super.addDir(full(path), copyFrom == null ? null : full(copyFrom), copyRevision);
  }

  @Override
  public void openDir(String path, long revision) {
    super.openDir(full(path), revision);
  }

  @Override
  public void addFile(String path, String copyFrom, long copyRevision) {
    super.addFile(full(path), copyFrom == null ? null : full(copyFrom), copyRevision);
  }

  @Override
  public void openFile(String path, long revision) {
    super.openFile(full(path), revision);
  }

  @Override
  public void changeFileProperty(String path, String name, org.tmatesoft.svn.core.SVNPropertyValue value) {
    super.changeFileProperty(full(path), name, value);
  }

  @Override
  public void closeFile(String path, String checksum) {
    super.closeFile(full(path), checksum);
  }

  @Override
  public void applyTextDelta(String path, String baseChecksum) {
    super.applyTextDelta(full(path), baseChecksum);
  }

  @Override
  public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
    return super.textDeltaChunk(full(path), diffWindow);
  }

  @Override
  public void textDeltaEnd(String path) {
    super.textDeltaEnd(full(path));
  }
}
