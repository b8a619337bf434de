/*
 * Static helpers over the JGit repository reached through GitConfigSource: copying parsed commits
 * and tags into builders, staging or unstaging one work-tree file, reading blobs, peeling
 * revisions down to trees, and gathering the ids of objects reachable from refs. addToIndex reads
 * the file twice through an end-of-line canonicalizing stream, once to measure it and once to
 * write the blob, and only then edits the locked index. collectObjectIds seeds a single RevWalk
 * with the commit behind each ref, peeling tags on the way, then walks every reached commit and
 * its tree entries into one collection. The blob readers all go through openBlob, which checks the
 * object type before bytes are loaded or streamed.
 */
package app.svn.remote;

import app.errors.AppException;
import app.rebase.BlobId;
import app.rebase.Change;
import app.rebase.GitRef;
import app.svn.remote.encoding.PathDecoder;
import app.svn.remote.iter.CommitIterator;
import app.svn.remote.walk.EntryWalker;
import app.svn.remote.walk.RootTreeResolver;
import app.svn.remote.walk.TreeVisitor;
import app.svn.remote.walk.spec.BlobSpec;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.events.IndexChangedEvent;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.io.EolCanonicalizingInputStream;

/**
 * Helper methods
 */
public class CommitBuilders {

  /**
   * Copies the tree, author, committer, encoding, full message and parent ids into a new builder;
   * the RevCommit itself is left untouched.
   */
  public static CommitBuilder toCommitBuilder(RevCommit commit) {
    CommitBuilder cb = new CommitBuilder();
    cb.setTreeId(commit.getTree());
    cb.setAuthor(commit.getAuthorIdent());
    cb.setCommitter(commit.getCommitterIdent());
    cb.setEncoding(commit.getEncoding());
    cb.setMessage(commit.getFullMessage());
    cb.setParentIds(commit.getParents());
    return cb;
  }

  /**
   * Copies the message, target object, tag name and tagger into a new builder.
   */
  public static TagBuilder toTagBuilder(RevTag element) {
    TagBuilder tb = new TagBuilder();
    tb.setMessage(element.getFullMessage());
    tb.setObjectId(element.getObject());
    tb.setTag(element.getTagName());
    tb.setTagger(element.getTaggerIdent());
    return tb;
  }

  /**
   * The file must lie inside the repository's work tree, since its index path is made relative to
   * that directory; the index-changed event is fired only after the index is unlocked.
   */
  @SneakyThrows
  public static void addToIndex(GitConfigSource repo, File file) {
    final Repository db = repo.getRepository();
    File workTree = db.getWorkTree();

    // The normalized length is needed before the blob can be written
    long insLen;
    // The first pass only counts bytes after CRLF is turned into LF. For example, 120 raw bytes
    // holding 10 CRLF line ends count as 110, and that is the length the blob is written with.
    EolCanonicalizingInputStream is = openEolStream(file);
    try {
      insLen = IoUtil.countBytes(is);
    } finally {
      IoUtil.closeQuietly(is);
    }

    BlobId blobId;
    is = openEolStream(file);
    try {
      blobId = repo.writeBlobStream(is, insLen);
    } finally {
      IoUtil.closeQuietly(is);
    }

    String path = PathUtils.relativize(workTree, file);
    Logger.check(path);
    final DirCache dc;
    // The index stays locked until the finally block, so the edit is applied and committed under
    // the lock, and unlock runs even when commit throws.
    dc = db.lockDirCache();
    try {
      final DirCacheEditor ed = dc.editor();
      ObjectInserter oi = db.newObjectInserter();
      try {
        ed.add(new IndexFileEdit(path, insLen, file, blobId));
        ed.commit();
      } finally {
        oi.release();
      }
    } finally {
      dc.unlock();
    }
    repo.getRepository().fireEvent(new IndexChangedEvent());
  }

  /**
   * Drops the single index entry for the file's work-tree-relative path under the index lock, then
   * notifies listeners once the lock is released.
   */
  @SneakyThrows
  public static void removeFromIndex(GitConfigSource repo, File file) {
    final Repository db = repo.getRepository();
    File workTree = db.getWorkTree();
    String path = PathUtils.relativize(workTree, file);
    Logger.check(path);
    final DirCache dc;
    dc = db.lockDirCache();
    try {
      final DirCacheEditor ed = dc.editor();
      ed.add(new DirCacheEditor.DeletePath(path));
      ed.commit();
    } finally {
      dc.unlock();
    }
    repo.getRepository().fireEvent(new IndexChangedEvent());
  }

  /**
   * Returns null for a null mapping or when no remote location matches it; otherwise returns that
   * location's change.
   */
  public static Change lookupTree(GitConfigSource repo, CommitMapping mapping) {
    if (mapping == null) {
      return null;
    }
    RemoteLocation ref = repo.findRemoteBy(mapping);
    if (ref == null) {
      return null;
    }
    return ref.getChange();
  }

  /**
   * Drains the whole iterator into a list before the walk is disposed in the finally block, so
   * callers get a fully built list.
   */
  public static List<RevCommit> listCommits(GitConfigSource repo, RevCommit revCommit) {
    List<RevCommit> ll = new ArrayList<RevCommit>();
    RevWalk rw = new RevWalk(repo.getRepository());
    try {

      CommitIterator ci = commitIterator(rw, revCommit);
      while (ci.hasNext()) {
        ll.add(ci.next());
      }
      return ll;
    } finally {
      rw.dispose();
    }
  }

  /**
   * The stream is closed after the check because isBinaryStream is called with closeStream set to
   * true.
   */
  public static boolean isBinaryBlob(Repository repository, BlobId blobId) {
    return isBinaryStream(openBlobStream(repository, blobId), true);
  }

  public static BlobId resolveBlobId(GitConfigSource repo, BlobSpec blobSpec) {
    return resolveBlobIdIn(repo, blobSpec, repo.getPathEncoder());
  }

  /**
   * The spec is resolved with the given decoder first, and the resulting path or name is then
   * looked up in the repository.
   */
  public static BlobId resolveBlobIdIn(GitConfigSource repo, BlobSpec blobSpec, PathDecoder enc) {
    return repo.lookupBlobId(blobSpec.resolve(enc));
  }

  /**
   * True only when the repository setting allows file modes and the file system can store the
   * executable bit.
   */
  public static boolean supportsExecutable(GitConfigSource repo) {
    return repo.isFileModeSupported()
        && repo.getRepository().getFS().supportsExecute();
  }

  /**
   * Copies the ref's file over the named file in the git directory. Returns false, copying
   * nothing, when the ref maps to no file or that file does not exist.
   */
  public static boolean restoreFile(GitConfigSource repo, GitRef refFile, String fileName) {
    GitDir gitDir = repo.getGitDir();
    File from = gitDir.refFile(refFile);
    File toFile = new File(gitDir.getGitDirectory(), fileName);
    if (from == null || !from.exists()) {
      return false;
    }
    IoUtil.copy(from, toFile);
    return true;
  }

  /**
   * With restore false, only the ref's file is deleted. With restore true and the named file
   * present, that file is copied back over the ref's file and then deleted; if the named file is
   * missing, nothing changes.
   */
  public static void swapFile(GitConfigSource repo, GitRef refFile, String fileName, boolean restore) {
    GitDir gitDir = repo.getGitDir();
    File referencedFile = gitDir.refFile(refFile);
    File toFile = new File(gitDir.getGitDirectory(), fileName);

    if (!restore) {
      if (referencedFile != null) {
        IoUtil.delete(referencedFile);
      }
      return;
    }
    if (!toFile.exists()) {
      return;
    }

    if (referencedFile != null) {
      IoUtil.copy(toFile, referencedFile);
    }

    IoUtil.delete(toFile);
  }

  /**
   * Copies the loader's stream in 1024-byte chunks into memory, closing the stream even when a
   * read fails and wrapping IOException in AppException.
   */
  @SneakyThrows
  public static byte[] readAllBytes(Repository repository, ObjectLoader ldr) {
    try {
      ObjectStream is = ldr.openStream();
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1)
          baos.write(buffer, 0, bytesRead);
        return baos.toByteArray();
      } finally {
        is.close();
      }
    } catch (IOException e1) {
      throw AppException.wrap(e1);
    }
  }

  /**
   * Load blob, falling back to reading the stream when it is too large to be loaded at once
   */
  public static byte[] getBlobBytes(Repository repository, BlobId blobId) {
    // getBytes throws LargeObjectException above the loader's size limit; the fallback still reads
    // the whole blob into memory, so the result is always the complete content.
    ObjectLoader ld = openBlob(repository, blobId);
    try {
      return ld.getBytes();
    } catch (LargeObjectException e) {
      return readAllBytes(repository, ld);
    }
  }

  /**
   * Small blobs come back as an in-memory stream, large ones as the loader's own stream; the
   * caller must close what it gets.
   */
  @SneakyThrows
  public static InputStream openBlobStream(Repository repository, BlobId blobId) {
    ObjectLoader ld = openBlob(repository, blobId);
    try {
      return new ByteArrayInputStream(ld.getBytes());
    } catch (LargeObjectException e) {
      try {
        return ld.openStream();
      } catch (IOException e1) {
        throw AppException.wrap(e1);
      }
    }
  }

  @SneakyThrows
  public static ObjectLoader openBlob(Repository repository, BlobId blobId) {
    try {
      // The id is opened as any object, so the type check is what rejects trees, commits and tags
      // passed as blobs.
      ObjectLoader ldr = repository.open(BlobId.toObjectId(blobId));
      Logger.check(ldr.getType() == Constants.OBJ_BLOB, "Objetct " + blobId + " is not a blob");
      return ldr;
    } catch (IOException e) {
      throw AppException.wrap(e);
    }
  }

  public static CommitIterator commitIterator(RevWalk walk, RevCommit v) {
    return new CommitHistoryIterator(walk, v);
  }

  public static BlobId computeRootTreeId(GitConfigSource repo) {
    return new RootTreeResolver().resolve(repo);
  }

  /**
   * The true argument turns on binary detection, so binary files pass through unchanged while text
   * files get CRLF replaced by LF.
   */
  private static EolCanonicalizingInputStream openEolStream(File file) {
    InputStream in = IoUtil.openStream(file);
    return new EolCanonicalizingInputStream(new BufferedInputStream(in), true);
  }

  /**
   * Delegates to JGit's RawText binary check; the stream is closed only when asked, and an error
   * while closing is ignored.
   */
  @SneakyThrows
  private static boolean isBinaryStream(InputStream in, boolean closeStream) {
    try {

      return RawText.isBinary(in);
    } catch (IOException e) {
      throw AppException.wrap(e);
    } finally {
      try {
        if (closeStream) {
          in.close();
        }
      } catch (IOException e) {
      }
    }
  }

  /**
   * Parses a commit, turning a LargeObjectException into an IOException.
   *
   * @param id
   *          Commit to parse
   */
  @SneakyThrows
  public static RevCommit parseCommit(RevWalk rw, AnyObjectId id) throws IOException {
    // The LargeObjectException is logged and rethrown as a checked IOException.
    try {
      return rw.parseCommit(id);
    } catch (LargeObjectException ioe) {
      Logger.get().warn(ioe.getMessage(), ioe);
      throw new IOException(ioe.getMessage());
    }
  }

  public static RevCommit getCommitOf(GitConfigSource repo, GitRef o) {
    return repo.parseCommit(repo.resolveBlobOrThrow(o));
  }

  /**
   * Peels one tag level, then a commit down to its tree. For example, a ref to annotated tag T on
   * commit C returns C's tree, while an id that already names a tree comes back unchanged. The
   * walk is disposed on every path.
   */
  @SneakyThrows
  public static BlobId resolveToTree(GitConfigSource repo, RevisionRef revisionRef) {
    BlobId retid = resolveRevision(repo, revisionRef);
    RevWalk vrw = new RevWalk(repo.getRepository());
    try {
      RevObject rev = parseObject(retid, vrw);
      if (rev.getType() == Constants.OBJ_TAG) {
        Logger.check(rev instanceof RevTag);
        RevTag tag = (RevTag) rev;
        retid = BlobId.fromObjectId(tag.getObject());
      }

      // The id may have changed to the tag's target, so the object is parsed again before the
      // commit check.
      rev = parseObject(retid, vrw);
      if (rev.getType() == Constants.OBJ_COMMIT) {
        Logger.check(rev instanceof RevCommit);
        RevCommit com = (RevCommit) rev;
        retid = BlobId.fromObjectId(com.getTree());
      }

    } catch (MissingObjectException e) {
      throw AppException.wrap(e);
    } catch (IOException e) {
      throw AppException.wrap(e);
    } finally {
      vrw.dispose();
    }
    return retid;
  }

  /**
   * A commit reference returns its stored id without touching the repository; a named ref is
   * resolved unpeeled, and an unresolved ref raises AppException rather than returning null.
   */
  public static BlobId resolveRevision(GitConfigSource repo, RevisionRef revisionRef) throws AppException {
    if (revisionRef.isCommit()) {
      return revisionRef.getCommitId();
    }
    BlobId retid;
    retid = repo.resolveBlobPeeled(revisionRef.getRef(), false);
    if (retid == null) {
      throw new AppException("Cannot resolve " + revisionRef);
    }
    return retid;
  }

  /**
   * Collects the ids of the commits, trees and other objects reachable from all refs.
   *
   * @param repo
   * @return
   */
  @SneakyThrows
  public static Collection collectObjectIds(GitConfigSource repo) {
    // A LinkedList keeps duplicates, so a tree shared by two commits is added once for each of
    // them.
    Collection commitIds = new LinkedList();
    RevWalk vrw = new RevWalk(repo.getRepository());
    vrw.reset();
    try {
      // Prepare set of commit ids to keep
      for (GitRef ref : repo.listRefs()) {
        // Start from tag or branch
        BlobId commitId = (BlobId) Logger.check(repo.resolveBlobPeeled(ref, false));
        // Commits become walk starts, while tag ids and ids of other object types go straight into
        // the collection.
        commitIds = collectTagTarget(commitIds, vrw, commitId);
      }
      // Prepare set of tree ids to keep
      return collectTreeIds(commitIds, vrw, repo);
    } catch (IOException e1) {
      throw AppException.wrap(e1);
    } finally {
      vrw.release();
    }
  }

  /**
   * Throws when the remote repository's uuid is null, naming the remote root in the message.
   */
  @SneakyThrows
  public static void checkUuid(RemoteAccess info) {
    if (info.getUuid() == null) {
      throw new AppException("Unable to fetch uuid of SVN repository " + info.getRemoteRoot());
    }
  }

  private static Collection collectTreeIds(Collection commitIds, RevWalk rw, GitConfigSource repo) {
    // Iterating the walk yields each commit reachable from the marked starts once; for each one
    // the commit id, its root tree id and the ids under that tree are added.
    for (final Iterator i = rw.iterator(); i.hasNext();) {
      RevCommit e = (RevCommit) i.next();
      RevTree treeId = e.getTree();
      commitIds.add(BlobId.fromId(e.getId()));
      commitIds.add(BlobId.fromId(treeId.getId()));
      commitIds = collectTreeEntries(commitIds, repo, treeId);
    }
    return commitIds;
  }

  /**
   * parseBody is needed so that type-specific fields, such as a tag's target and a commit's tree,
   * are loaded before callers read them.
   */
  @SneakyThrows
  private static RevObject parseObject(BlobId retid, RevWalk vrw) throws IOException {
    RevObject rev = vrw.parseAny(retid.getObjectId());
    if (rev == null) {
      throw new AppException("Cannot load object " + retid);
    }
    vrw.parseBody(rev);
    return rev;
  }

  private static Collection collectTreeEntries(Collection commitIds, GitConfigSource repo, RevTree treeId) {
    // The walk is rooted at the given tree and runs recursively, and IdCollector appends every id
    // it sees to the same collection that is passed in and returned.
    EntryWalker walker = new EntryWalker();
    walker.addVisitor(new TreeVisitor(repo, BlobId.fromId(treeId.getId())));
    walker.setRecursive(true);
    walker.addVisitor(new IdCollector(commitIds));
    walker.run();
    return commitIds;
  }

  private static Collection collectTagTarget(Collection commitIds, RevWalk vrw, BlobId commitId) throws IOException {
    // A commit is only marked as a walk start, and its id is added later by collectTreeIds. A tag
    // records its own id and recurses on its target, so a chain such as T1 to T2 to commit C
    // records T1 and T2 and marks C. Any other object type just records its id.
    RevObject rev = vrw.parseAny(commitId.getObjectId());
    vrw.parseBody(rev);
    switch (rev.getType()) {
    case Constants.OBJ_COMMIT:
      vrw.markStart((RevCommit) rev);
      break;
    case Constants.OBJ_TAG: {
      commitIds.add(BlobId.fromId(rev.getId()));
      // Dereference tag
      BlobId real = BlobId.fromObjectId(((RevTag) rev).getObject());
      return collectTagTarget(commitIds, vrw, real);
    }
    default: {
      commitIds.add(BlobId.fromId(rev.getId()));
      break;
    }
    }
    return commitIds;
  }
}
