package app.svn.merge;

import app.svn.remote.EditEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the added entries' paths as soon as the root is opened, before the other edits of the commit.
 */
public class DeletionEditor extends FilterEditor {

  private final List<EditEntry> entries = new ArrayList<EditEntry>();
  private long revision;

  public DeletionEditor(DeltaEditor delegate) {
    super(delegate);
  }

  public void add(EditEntry entry) {
    entries.add(entry);
  }

  @Override
  public void targetRevision(long revision) {
    this.revision = revision;
    super.targetRevision(revision);
  }

  @Override
  public void openRoot(long revision) {
    super.openRoot(revision);
    for (EditEntry entry : entries) {
      super.deleteEntry(entry.getPath(), this.revision);
    }
  }
}
