/*
 * Joins a detached repository, kept in the main git dir's temporary directory, into the main
 * repository. run drives a fixed order of steps: it links the two repositories and checks that
 * both joining commits have identical trees. It then copies the detached refs into the main
 * repository and rebases the main refs through a MoveTracker that maps main commits to detached
 * commits of equal revision number. After that it moves ref files, merges the revision-to-commit
 * lists, copies branch refs, rewrites the remote settings, clears the meta store and deletes the
 * temporary repository. Progress is reported on a 20-unit scale: 10 after linking, 17 before
 * joining and 20 at the end.
 */
package app.rebase;

import app.svn.remote.GitDir;
import app.svn.remote.CommitBuilders;
import app.svn.remote.IoUtil;
import app.svn.remote.Logger;
import app.svn.remote.MetaStore;
import app.svn.remote.PathEncoder;
import app.svn.remote.RemoteAccess;
import app.svn.remote.RemoteConfig;
import app.svn.remote.RemoteConfigEditor;
import app.svn.remote.RemoteConfigs;
import app.svn.remote.RevisionRef;
import app.svn.remote.GitConfigSource;
import app.svn.remote.BranchLayout;
import app.errors.AppException;
import app.errors.CloneException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevWalk;

public class JoinTask extends BaseStep {

  /**
   * Static, so ignoreGitFiles affects every instance; while false, buildTree leaves the three git
   * meta files out of the comparison.
   */
  private static boolean gitFilesIgnored = false;
  private final ScmType remote;
  private final RefChangeCallback updater;
  /**
   * Created lazily by getTargetRepository and reused for the rest of the join.
   */
  private GitConfigSource targetRepo;

  public static void ignoreGitFiles() {
    gitFilesIgnored = true;
  }

  public JoinTask(GitConfigSource repository, ScmType remote, RefChangeCallback updater) {
    super(repository);
    this.remote = remote;
    this.updater = updater;
  }

  @Override
  protected void init() {
  }

  @Override
  protected void prepare() {
  }

  @Override
  @SneakyThrows
  protected void run(FetchReporter reporter) {
    // The meta store supplies the detached branch and the peg revision that the rest of the join
    // works from.
    final MetaStore status = repository.getMetaStore();

    Change head = status.getSourceNode(remote);
    final long lastRevision = status.getPegRevision();

    if (head == null) {
      throw new AppException("Cannot read branch name from the detached fetch state");
    }

    final ScmType targetRemote = this.remote;
    final RemoteConfig targetConfig = getTargetRepository().getRemoteRegistry().getRemote(targetRemote);
    // The remote's settings are written into this repository at the end; the temporary one is deleted.
    RemoteAccess targetGit = repository.createRemote(targetConfig);
    // Looks the detached branch up by name in the temporary repository's branch layout.
    final Change targetRef = targetConfig.getRefSpecs().findChange(head.getName());

    if (targetRef == null) {
      throw new AppException("Cannot find commit for  " + targetRef + " revision " + lastRevision);
    }

    Logger.get().info("Collecting all git objects in the main repository "
        + repository.getGitDir().getDirectory());

    // Verification runs before any ref is copied, so a content mismatch throws before the main
    // repository's refs change.
    copyAndVerify(getTargetRepository(), repository, reporter);

    reporter.reportProgress(17L, 20L);
    Logger.get().info("Joining detached and main histories");

    // The mapping must be complete before applyMappings, because the rebase reads it while
    // rewriting the main refs.
    MoveTracker rebaseMap = collectRevisions(lastRevision,
        remote, targetRemote, targetRef);
    applyMappings(reporter, rebaseMap);

    // Both repositories are reopened and head is read again, so the later steps see the state as
    // stored after the rebase.
    repository.reopen();
    getTargetRepository().reopen();

    head = status.getSourceNode(remote);

    Logger.get().info("Joining unhandled log");

    moveFiles(remote, targetRemote, head);

    Logger.get().info("Joining revision-commit mappings");

    syncBranches(remote, targetRemote, rebaseMap);

    Logger.get().info("Joining references");

    copyBranchContents(remote, head, targetRemote);

    Logger.get().info("Preparing main repository");

    repository.pruneEmptyDirs();
    getTargetRepository().pruneEmptyDirs();

    // Created ahead of setRemoteMapping and cleanup, and registered below after the old
    // "backup-remote" entry is removed.
    final RemoteConfig backupRemote = new RemoteConfig(
        repository, this.remote, repository.getMetaStore(), "backup-remote");

    setRemoteMapping(remote, targetRemote);

    // Removes three named entries, adds the backup and writes everything in a single save.
    RemoteConfigs remoteConfigs = repository.getRemoteRegistry();
    remoteConfigs.removeRemote(repository.getMetaStore(),
        "svn-remote-settings", targetRemote);
    remoteConfigs.removeRemote(repository.getMetaStore(),
        "hidden-remote", targetRemote);
    remoteConfigs.removeRemote(repository.getMetaStore(),
        "backup-remote", remote);
    remoteConfigs.addRemote(backupRemote);
    remoteConfigs.save(repository, repository.getGitConfig(),
        repository.getMetaStore());

    // The meta store is cleared only after every step that reads it has run; the settings are then
    // written through targetGit, which was opened at the start.
    cleanup();
    setRemoteConfig(targetGit, targetRemote);

    Logger.get().info("Deleting temporary repository");
    // The temporary repository is deleted last, since every step before this reads it.
    deleteRepository(getTargetRepository());

    reporter.reportProgress(20L, 20L);

    Logger.get().info("Joining is complete");
  }

  private void cleanup() {
    final MetaStore status = repository.getMetaStore();
    status.clear();
    status.save();
  }

  /**
   * Here a is the temporary repository and b is the main one. Linking reports 10/20, the trees are
   * compared, and only then are the refs copied from a into b.
   */
  private void copyAndVerify(final GitConfigSource a, final GitConfigSource b,
      FetchReporter handler)
      throws AppException {

    updater.onRepositoryLink(a, b);
    handler.reportProgress(10L, 20L);

    verifyContents(a, b);

    copyObjects(a, b);
  }

  /**
   * Each ref of the source is written into the target at the same name and resolved value.
   */
  private void copyObjects(final GitConfigSource source, final GitConfigSource target) {
    final Collection refs = source.listRefs();
    for (GitRef ref : (Collection<GitRef>) refs) {
      RefUpdater.updateRefFromSpec(target, ref, source.resolveRef(ref));
    }
  }

  /**
   * The walk runs over the target's object database, so each id collected from the source must
   * already be present there. The walk is released on every path, and any IOException is rethrown
   * as an AppException.
   */
  private void verifyWalk(final GitConfigSource source, final GitConfigSource target, FetchReporter handler)
      throws AppException {
    final RevWalk walk = new RevWalk(target.getRepository());
    try {
      walkObjects(walk, source, handler);
    } catch (IOException e) {
      throw AppException.wrap(e);
    } finally {
      walk.release();
    }

  }

  private void walkObjects(RevWalk walk, final GitConfigSource source,
      FetchReporter handler) throws IOException, AppException {
    final Collection ids = CommitBuilders.collectObjectIds(source);
    final int size = ids.size();
    int i = 0;
    final int offset = 10;
    final int count = 7;
    // progress moves from 10/20 to 17/20 while the objects are checked
    final int end = size * 20;
    for (final BlobId id : (Collection<BlobId>) ids) {
      checkParsed(walk, id);
      i++;
      // Example: with 100 ids, after 50 of them this reports 1000 + 350 of 2000, which is 13.5/20.
      // An empty collection reports nothing.
      handler.reportProgress(offset * size + i * count, end);
    }
  }

  /**
   * In JGit, parseAny signals a missing object by throwing an IOException; the null check adds a
   * second failure path with a readable message.
   */
  private void checkParsed(RevWalk walk, final BlobId id) throws IOException, AppException {
    final RevObject object = walk.parseAny(id.getObjectId());
    if (object == null)
      throw new AppException("Unable to join repositories: " + id
          + " was not properly copied");
  }

  /**
   * The head commit comes from the main repository. The revision commit is found through the
   * temporary repository's revision list at the peg revision. Both trees are then built from the
   * main repository, and any difference throws a CloneException.
   */
  private void verifyContents(GitConfigSource a, GitConfigSource b) throws AppException {
    final BlobId svnBranchHead = b.getMetaStore().getHeadCommit();
    final ScmType remote = b.getMetaStore().getTarget();
    final Change head = b.getMetaStore().getSourceNode(remote);
    Logger.assertTrue(svnBranchHead != null && remote != null && head != null);
    final BlobId revisionHead = findRevision(a, remote, head, b.getMetaStore().getPegRevision());

    Logger.get().info("Checking that joining commits " + svnBranchHead + " and "
        + revisionHead + " have the same contents");

    final PathEncoder.TreeListing headTree = buildTree(b, svnBranchHead);
    final PathEncoder.TreeListing rHeadTree = buildTree(b, revisionHead);

    final String diff = compareTrees(b, headTree, rHeadTree);

    if (diff != null)
      throw new CloneException(
          "An error occured while cloning. Details: " + diff);

  }

  private PathEncoder.TreeListing buildTree(GitConfigSource repo, BlobId rev) {
    final PathEncoder.TreeListing headTree = new PathEncoder.TreeListing();
    headTree.load(repo, repo.getTreeOfCommit(rev));
    if (!gitFilesIgnored) {
      headTree.exclude(".gitignore");
      headTree.exclude(".gitattributes");
      headTree.exclude(".gitsvnextmodules");
    }
    return headTree;
  }

  /**
   * Returns null when the listings match; otherwise it returns a description of the first
   * difference. Sizes are checked first, and then entries are compared pairwise in iteration
   * order. A differing git meta file also has both contents logged.
   */
  private String compareTrees(GitConfigSource repository,
      final PathEncoder.TreeListing headTree, final PathEncoder.TreeListing rHeadTree) {
    if (headTree.size() != rHeadTree.size())
      return "Tree sizes are different.";
    Iterator a = headTree.iterator();
    Iterator b = rHeadTree.iterator();
    while (true) {
      final boolean hasA = a.hasNext();
      final boolean hasB = b.hasNext();

      if (hasA != hasB)
        return "Tree sizes are different.";
      if (!hasA || !hasB)
        break;

      final SvnRepoContext aEntry = (SvnRepoContext) a
          .next();
      final SvnRepoContext bEntry = (SvnRepoContext) b
          .next();

      if (!sameEntry(aEntry, bEntry)) {
        if (isGitMetaFile(aEntry) || isGitMetaFile(bEntry)) {
          reportDifference(repository, aEntry, bEntry);
        }
        return aEntry.getPath() + " (" + aEntry.getHead()
            + ") is not equal to " + bEntry.getPath() + " ("
            + bEntry.getHead() + ")";
      }

    }
    return null;
  }

  private void reportDifference(GitConfigSource repository, SvnRepoContext aEntry,
      SvnRepoContext bEntry) {
    StringBuilder buf = new StringBuilder();
    buf.append("====")
        .append(aEntry.getPath())
        .append("(main repository version) ====")
        .append('\n');
    buf.append(readEntry(repository, aEntry)).append('\n');
    buf.append("====")
        .append(bEntry.getPath())
        .append("(detached repository version) ====")
        .append('\n');
    buf.append(readEntry(repository, bEntry)).append('\n');
    buf.append("====").append('\n');
    Logger.get().info(buf.toString());
  }

  private boolean isGitMetaFile(SvnRepoContext ent) {
    final String a = ent.getPath();
    return ".gitignore".equals(a)
        || ".gitattributes".equals(a)
        || ".gitsvnextmodules".equals(a);
  }

  /**
   * A dirty entry prints as "<MISSING>"; any other entry is decoded with the platform default
   * charset.
   */
  private String readEntry(GitConfigSource repository, SvnRepoContext ent) {
    if (ent.isDirty())
      return "<MISSING>";
    return new String(repository.readBlobBytes(ent.getHead()));
  }

  /**
   * Entries are equal only when kind, path and head all match; Objects.equals also treats two null
   * heads as equal.
   */
  private boolean sameEntry(final SvnRepoContext a, final SvnRepoContext b) {
    if (a.getConfig() != b.getConfig())
      return false;
    if (!a.getPath().equals(b.getPath()))
      return false;
    if (!Objects.equals(a.getHead(), b.getHead()))
      return false;
    return true;
  }

  /**
   * Throws with a re-clone hint when the remote is not configured or no commit is recorded at that
   * revision on the branch.
   */
  private BlobId findRevision(GitConfigSource repository, ScmType remote, Change branch,
      final long revision) throws AppException {
    final RemoteConfig targetConfig = repository.getRemoteRegistry().findRemote(
        remote);
    if (targetConfig == null)
      throw new AppException("Cannot find remote " + remote
          + " in the repostiory at " + repository.getGitDir().getDirectory()
          + "." + "\n" + "Re-clone the repository from scratch."
      );

    RemoteAccess target = repository.createRemote(targetConfig);
    final BlobId revisionRef = target.getSvnRevision(branch.getBranch()).getBlobAt(revision);
    if (revisionRef == null)
      throw new AppException("Cannot find revision " + revision
          + ", branch " + branch.getName()
          + " in repository at "
          + repository.getGitDir().getDirectory() + "." + "\n"
          + "Re-clone the repository from scratch.");
    return revisionRef;
  }

  /**
   * Writes the remote's name under both keys before saving.
   */
  private void setRemoteConfig(RemoteAccess targetGit, final ScmType remote) {
    final RemoteConfigEditor targetEditor = targetGit.openSvnConfig();
    targetEditor.setString("svn-remote", remote.toString());
    targetEditor.setString("svn-git-remote", remote.toString());
    targetEditor.save();
  }

  /**
   * The rebase runs with reflog writing disabled and with work preserved, using a ReferenceUpdater
   * as its record handler.
   */
  private void applyMappings(FetchReporter handler, MoveTracker rebaseMap) {
    RebaseStep rebaseState = new RebaseStep(
        repository, rebaseMap, updater);
    final ReferenceUpdater recordHandler = new ReferenceUpdater(repository,
        updater, null);
    rebaseState.setHandler(recordHandler);
    rebaseState.setReflogDisabled(true);
    rebaseState.setPreserveWork(true);
    rebaseState.run(handler);
  }

  /**
   * Every ref of the main repository is added to the tracker before any revision mapping is
   * recorded.
   */
  private MoveTracker collectRevisions(long lastRevision, ScmType remote,
      ScmType targetRemote, Change targetRef) {
    final MoveTracker result = new MoveTracker();
    for (GitRef ref : (Collection<GitRef>) repository.listRefs()) {
      result.add(repository.resolveBlobOrThrow(ref));
    }
    collectInto(result, remote, targetRemote, targetRef, lastRevision);
    return result;
  }

  /**
   * Lists the branch's revisions in both repositories over the full range from 0 to
   * Long.MAX_VALUE, both ends included, using each side's own UUID.
   */
  private void collectInto(MoveTracker result, ScmType remote,
      ScmType targetRemote, Change targetRef, final long lastRevision) {
    final RemoteConfig sourceConfig = repository.getRemoteRegistry().getRemote(
        remote);
    final RemoteConfig targetConfig = getTargetRepository().getRemoteRegistry().getRemote(
        targetRemote);
    RemoteAccess source = repository.createRemote(sourceConfig);
    RemoteAccess target = getTargetRepository().createRemote(targetConfig);

    final GitRef branchRef = targetRef.getBranch();

    final UrlProvider sourceRepo = repository.getUrlProvider();
    final UrlProvider targetRepo = getTargetRepository().getUrlProvider();
    final RevisionRange r1 = new RevisionRange(0L, RangeBound.INCLUDING, Long.MAX_VALUE, RangeBound.INCLUDING, Long.MAX_VALUE);

    final List sourceEntries = sourceRepo.listRevisions(source
        .getUuid(), branchRef.getName(), r1);

    final RevisionRange r3 = new RevisionRange(0L, RangeBound.INCLUDING, Long.MAX_VALUE, RangeBound.INCLUDING, Long.MAX_VALUE);

    final List targetEntries = targetRepo.listRevisions(target
        .getUuid(), branchRef.getName(), r3);

    matchRevisions(result, sourceEntries, targetEntries);
  }

  /**
   * Revisions are paired by number. Example: if the main side has r5 at commit A and the detached
   * side has r5 at commit B, mapId(A, B) is called and A is later marked as picked. The nested
   * loops take time proportional to the product of the two list sizes. Marking runs only after
   * every mapping has been recorded.
   */
  private void matchRevisions(MoveTracker result, final List sourceEntries,
      final List targetEntries) {

    final List eraseMap = new ArrayList();

    for (RevisionEntry a : (List<RevisionEntry>) sourceEntries) {
      final long revision = a.getRevision();
      for (RevisionEntry b : (List<RevisionEntry>) targetEntries) {
        if (b.getRevision() == revision) {
          final BlobId from = a.getCommit();
          final BlobId to = b.getCommit();
          result.mapId(from, to);
          eraseMap.add(from);
        }
      }
    }

    for (BlobId c : (List<BlobId>) eraseMap) {
      result.markPicked(c);
    }
  }

  /**
   * Copies the detached remote's state onto the main remote and saves it straight away.
   */
  private void setRemoteMapping(final ScmType remote, final ScmType targetRemote) {
    final MetaStore status = repository.getMetaStore();
    status.setRemoteState(remote, getTargetRepository().getMetaStore()
        .getRemoteState(targetRemote));
    status.save();
  }

  /**
   * Only refs matched by the detached remote's layout are handled, and both repositories are
   * queried under the main remote's UUID. If the detached side has revisions, the main list is
   * rebuilt from the detached entries first and the old main entries second, with each commit
   * translated through the map or kept when unmapped. The detached list is then cleared. If only
   * the main side has revisions, its list is cleared.
   */
  private void syncBranches(
      final ScmType remote, final ScmType targetRemote,
      final MoveTracker map) {

    final RemoteConfig sourceConfig = repository.getRemoteRegistry().getRemote(remote);
    final RemoteConfig targetConfig = getTargetRepository()
        .getRemoteRegistry().getRemote(targetRemote);

    final BranchLayout refs = targetConfig.getRefSpecs();

    final RemoteAccess source = repository.createRemote(sourceConfig);

    final Collection sourceRefs = getTargetRepository().listRefs();

    for (GitRef branch : (Collection<GitRef>) sourceRefs) {
      if (refs.find(branch) == null)
        continue;
      final String uuid = source.getUuid();
      final RevisionRange range1 = new RevisionRange(0L, RangeBound.INCLUDING, Long.MAX_VALUE, RangeBound.EXCLUDING, 1L);
      final UrlProvider repo1 = repository.getUrlProvider();
      final UrlProvider repo2 = getTargetRepository().getUrlProvider();

      final boolean target1Branch = repo1.listRevisions(uuid,
          branch.getName(), range1).size() > 0;

      final boolean target2Branch = repo2.listRevisions(uuid, branch.getName(),
          range1).size() > 0;

      if (target2Branch) {
        final RevisionRange opposite = new RevisionRange(0L, RangeBound.INCLUDING, Long.MAX_VALUE, RangeBound.EXCLUDING, -1L);
        // Both lists are read before removeRevisions runs; reading afterwards would find them
        // already cleared.
        final List entries = repo1.listRevisions(uuid, branch
            .getName(), opposite);
        final List targetEntries = repo2.listRevisions(uuid, branch
            .getName(), opposite);
        repo1.removeRevisions(uuid, branch.getName());
        for (RevisionEntry a : (List<RevisionEntry>) targetEntries) {
          repo1.addRevision(uuid, branch.getName(), a.getRevision(),
              a.getCommit());
        }
        for (RevisionEntry a : (List<RevisionEntry>) entries) {
          final BlobId to = map.mappedId(a.getCommit());
          BlobId blob = to != null ? to : a.getCommit();
          repo1.addRevision(uuid, branch.getName(), a.getRevision(), blob);
        }
        repo2.removeRevisions(uuid, branch.getName());
      } else if (target1Branch) {
        repo1.removeRevisions(uuid, branch.getName());
      }
    }
  }

  /**
   * The branch that the detached state is on is not copied; only its head is switched in the
   * temporary repository. Every other matched branch is copied into the main repository first.
   * Both repositories are reopened at the end so later reads see the new refs.
   */
  private void copyBranchContents(final ScmType remote,
      final Change head,
      final ScmType targetRemote) {
    final BranchLayout refs = getTargetRepository().getRemoteRegistry()
        .getRemote(targetRemote).getRefSpecs();
    final Collection gitBranches = getTargetRepository().listRefs();
    for (GitRef branch : (Collection<GitRef>) gitBranches) {
      if (refs.find(branch) == null)
        continue;
      if (branch.equals(head.getBranch())) {
        RefUpdater.switchHead(getTargetRepository(), branch);
        continue;
      }
      final RevisionRef targetRef = getTargetRepository().resolveRef(
          branch);
      RefUpdater.updateRefFromSpec(repository, branch, targetRef);

      RefUpdater.switchHead(getTargetRepository(), branch);
    }
    repository.reopen();
    getTargetRepository().reopen();
  }

  /**
   * For each matched ref, the temporary repository's ref file is moved into the main git dir, with
   * parent directories created as needed. When that file is missing, any main ref file of the same
   * name is deleted.
   */
  private void moveFiles(
      final ScmType remote, final ScmType targetRemote,
      final Change head) {
    final BranchLayout targetRefs = getTargetRepository().getRemoteRegistry()
        .getRemote(targetRemote).getRefSpecs();
    final Collection references = getTargetRepository().listRefs();
    final GitDir sourceDir = repository.getGitDir();
    final GitDir targetDir = getTargetRepository().getGitDir();

    for (GitRef branch : (Collection<GitRef>) references) {
      if (targetRefs.find(branch) == null)
        continue;
      final File refFile = targetDir.refFile(branch);
      final File targetFile = sourceDir.refFile(
          branch);
      if (refFile != null && refFile.exists() && targetFile != null) {
        IoUtil.mkdirs(targetFile.getParentFile());
        IoUtil.copy(refFile, targetFile);
        refFile.delete();
      } else {
        if (targetFile != null && targetFile.exists()) {
          targetFile.delete();
        }
      }
    }
  }

  /**
   * The temporary directory comes from the main repository's git dir, so both repositories sit
   * under one location.
   */
  private GitConfigSource getTargetRepository() {
    if (targetRepo == null) {
      final File dir = repository.getGitDir().getTempDirectory();
      targetRepo = repository.withDirectory(dir);
    }
    return targetRepo;
  }

  /**
   * The directory is read before close, and the repository is closed before its files are removed.
   */
  private void deleteRepository(GitConfigSource repo) {
    final File dir = repo.getGitDir().getDirectory();
    repo.close();
    IoUtil.deleteRecursively(dir);
  }

}
