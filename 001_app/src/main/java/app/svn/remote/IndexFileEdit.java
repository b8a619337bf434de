/*
 * Fills an index entry from a file on disk. The mode comes from the execute bit and the timestamp
 * from the file, while the length and blob id are taken as given rather than computed here.
 */
package app.svn.remote;

import app.rebase.BlobId;

import java.io.File;

import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;

/**
 * Puts a working-tree file into the index as the given blob of the given length.
 */
class IndexFileEdit extends DirCacheEditor.PathEdit {

  private final long length;
  private final File file;
  private final BlobId blob;

  IndexFileEdit(String path, long length, File file, BlobId blob) {
    super(path);
    this.length = length;
    this.file = file;
    this.blob = blob;
  }

  @Override
  public void apply(DirCacheEntry entry) {
    // Only two modes result: a file without execute permission becomes a regular file.
    entry.setFileMode(file.canExecute() ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE);
    entry.setLength(length);
    entry.setLastModified(file.lastModified());
    entry.setObjectId(blob.toObjectId());
  }
}
