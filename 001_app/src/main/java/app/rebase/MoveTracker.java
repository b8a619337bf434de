/*
 * Holds the mutable state of a walk over blobs. copyFrom and copyTo record one source and one
 * target per blob, and copyPairs maps a source to every target added for it. visited records the
 * blobs already examined, and pending is a stack of blobs still to examine. The caller drives the
 * walk with pushPending, peekPending, popPending and markVisited; the abort flag and the reporter
 * are only stored here.
 */
package app.rebase;

import app.svn.remote.RevisionRef;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class MoveTracker implements RebaseState {

  protected final Map copyFrom = new HashMap();

  protected final Map copyTo = new HashMap();

  /* Blobs that have already been examined. */
  protected final Set visited = new HashSet();

  /* Blob ids still to examine; visited ones are removed from it. */
  protected final Stack pending =
    new Stack();

  protected final Map copyPairs = new HashMap();

  protected boolean aborted = false;

  protected RevisionRef reporter;

  /**
   * Seeds copyFrom with oldest mapped to parent_of_oldest. visited is still empty at this point,
   * so every pending blob, duplicates included, is pushed in iteration order and the last one ends
   * up on top.
   */
  public MoveTracker(final BlobId oldest, final BlobId parent_of_oldest, final Collection pending_blobs) {
    this();
    copyFrom.put(oldest, parent_of_oldest);
    Iterator iterator = pending_blobs.iterator();
    while(iterator.hasNext()) {
      BlobId blobId = (BlobId) iterator.next();
      if (!isVisited(blobId)) {
        pending.push(blobId);
      }
    }
  }

  public MoveTracker() {
  }

  public BlobId copyFromOf(final BlobId blob_id) {
    return (BlobId) copyFrom.get(blob_id);
  }

  public BlobId copyToOf(final BlobId blob_id) {
    return (BlobId) copyTo.get(blob_id);
  }

  public boolean isCopyPair(final BlobId from_blob_id, final BlobId to_blob_id) {
    final Collection to_blobs =  (Collection) copyPairs.get(from_blob_id);
    if (to_blobs == null) {
      return false;
    }
    return to_blobs.contains(to_blob_id);
  }

  public void putCopyFrom(final BlobId blob_id, final BlobId copyfrom_id) {
    copyFrom.put(blob_id, copyfrom_id);
  }

  public void putCopyTo(final BlobId blob_id, final BlobId copyto_id) {
    copyTo.put(blob_id, copyto_id);
  }

  /**
   * Creates the target set on first use; adding the same pair twice keeps a single entry.
   */
  public void addCopyPair(final BlobId copyfrom_id, final BlobId copyto_id) {
    Collection copyto_ids = (Collection)copyPairs.get(copyfrom_id);
    if (copyto_ids == null) {
      copyto_ids = new HashSet();
      copyPairs.put(copyfrom_id, copyto_ids);
    }
    copyto_ids.add(copyto_id);
  }

  /**
   * Removes every occurrence of the blob from pending, not only the top one.
   */
  public void markVisited(final BlobId blob_id) {
    visited.add(blob_id);
    Iterator iterator = pending.iterator();
    while (iterator.hasNext()) {
      BlobId id = (BlobId) iterator.next();
      if (id.equals(blob_id))
        iterator.remove();
    }
  }

  /**
   * Does nothing on an empty stack, unlike peekPending, which throws EmptyStackException there.
   */
  public void popPending() {
    if (pending.size() > 0) {
      pending.pop();
    }
  }

  public BlobId peekPending() {
    return (BlobId) pending.peek();
  }

  public void pushPending(final BlobId item) {
    pending.push(item);
  }

  public void setAborted(boolean b) {
    aborted = b;
  }

  public boolean hasPending() {
    return pending.size() > 0;
  }

  public boolean isAborted() {
    return aborted;
  }

  public RevisionRef getReporter() {
    return reporter;
  }

  public void setReporter(RevisionRef reporter) {
    this.reporter = reporter;
  }

  public boolean isVisited(BlobId blobId) {
    return visited.contains(blobId);
  }

  public void prepare() {

  }

  public void clearPending() {
    pending.clear();
  }

  /**
   * Returns the live stack, so changes made through it affect pending.
   */
  public Collection getPendingList() {
    return pending;
  }
}
