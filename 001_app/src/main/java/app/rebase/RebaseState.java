package app.rebase;

import app.svn.remote.RevisionRef;

import java.util.Collection;

/**
 * The journal of a rebase: which commits are still to pick, which are done, and each old commit's new id. The
 * rebase's names are MoveTracker's under other words.
 */
public interface RebaseState {

  BlobId copyFromOf(BlobId id);

  BlobId copyToOf(BlobId id);

  boolean isCopyPair(BlobId from, BlobId to);

  void putCopyFrom(BlobId id, BlobId copyFrom);

  void markVisited(BlobId id);

  boolean isVisited(BlobId id);

  void pushPending(BlobId id);

  BlobId peekPending();

  boolean hasPending();

  void setReporter(RevisionRef head);

  RevisionRef getReporter();

  void setAborted(boolean aborted);

  boolean isAborted();

  void clearPending();

  Collection getPendingList();

  void prepare();

  /** Whether a commit needs no picking: picked already, or a boundary of the rebase. */
  default boolean isTracked(BlobId id) {
    return isVisited(id);
  }

  /** Whether the journal continues a merge left to resolve by hand: a commit's pick was cut off. */
  default boolean isMerge() {
    return isAborted();
  }

  default BlobId mappedId(BlobId id) {
    return copyFromOf(id);
  }

  default BlobId lookup(BlobId id) {
    return copyFromOf(id);
  }

  default void mapId(BlobId id, BlobId newId) {
    putCopyFrom(id, newId);
  }

  default void putParent(BlobId id, BlobId newId) {
    putCopyFrom(id, newId);
  }

  default void putRoot(BlobId id, BlobId newId) {
    putCopyFrom(id, newId);
  }

  /** The new parent of a root commit. */
  default BlobId pendingTarget(BlobId id) {
    return copyToOf(id) != null ? copyToOf(id) : copyFromOf(id);
  }

  default boolean isLinked(BlobId from, BlobId to) {
    return isCopyPair(from, to);
  }

  default void markPicked(BlobId id) {
    markVisited(id);
  }

  default void track(BlobId id) {
    markVisited(id);
  }

  default void addPending(BlobId id) {
    pushPending(id);
  }

  default void add(BlobId id) {
    pushPending(id);
  }

  default BlobId currentId() {
    return peekPending();
  }

  default boolean hasMore() {
    return hasPending();
  }

  default void setHead(RevisionRef head) {
    setReporter(head);
  }

  /** Where HEAD goes after the rebase: its ref, or its commit's new id. */
  default RevisionRef pendingRef() {
    RevisionRef head = getReporter();
    if (head != null && head.isCommit() && mappedId(head.getCommitId()) != null) {
      return new RevisionRef(mappedId(head.getCommitId()));
    }
    return head;
  }

  default void setDirty(boolean dirty) {
    setAborted(dirty);
  }

  /** Whether a commit could not be picked and is left to resolve. */
  default boolean hasConflicts() {
    return isAborted();
  }

  default void reset() {
    clearPending();
  }

  default Collection<BlobId> protectedIds() {
    return getPendingList();
  }

  default void save() {
    prepare();
  }
}
