/*
 * Wraps a Git object id in an immutable value compared by that id. The many same-purpose factories
 * and getters all come down to of and the stored id, and the static unwrappers pass null through.
 */
package app.rebase;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;

/**
 * A Git object id (commit, tree, tag or blob) as the engine passes it around.
 */
public final class BlobId {

  /**
   * One shared zero-id instance, returned by both none and empty.
   */
  private static final BlobId NONE = new BlobId(ObjectId.zeroId());

  private final ObjectId id;

  private BlobId(AnyObjectId id) {
    // copy() stores an ObjectId of its own, so later changes to a mutable AnyObjectId argument do
    // not reach it.
    this.id = id.copy();
  }

  public static BlobId of(AnyObjectId id) {
    // A null id gives null rather than an exception, so callers must check the result.
    return id == null ? null : new BlobId(id);
  }

  public static BlobId ofCommit(AnyObjectId id) {
    return of(id);
  }

  public static BlobId fromId(AnyObjectId id) {
    return of(id);
  }

  public static BlobId fromObjectId(AnyObjectId id) {
    return of(id);
  }

  /** The zero id: no object, e.g. the tree before a branch exists. */
  public static BlobId none() {
    return NONE;
  }

  public static BlobId empty() {
    return NONE;
  }

  public static ObjectId toObjectId(BlobId blobId) {
    return blobId == null ? null : blobId.id;
  }

  public static ObjectId asObjectId(BlobId blobId) {
    return toObjectId(blobId);
  }

  public static ObjectId treeIdOf(BlobId tree) {
    return toObjectId(tree);
  }

  public ObjectId getObjectId() {
    return id;
  }

  public ObjectId toObjectId() {
    return id;
  }

  public ObjectId getId() {
    return id;
  }

  public String getName() {
    return id.name();
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash follow the id alone, so none() equals any BlobId made of
    // ObjectId.zeroId().
    return o instanceof BlobId && ((BlobId) o).id.equals(id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id.name();
  }
}
