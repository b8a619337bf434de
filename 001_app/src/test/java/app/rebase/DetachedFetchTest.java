/*
 * Tests a detached fetch of Subversion trunk into a bare Git repository: starting it at a peg
 * revision, continuing it, aborting it, and joining the fetched history under the checkout. Each
 * test gets a fresh Subversion repository with two revisions and a Git repository with an svn
 * remote configured. setUp must run first, because it sets url, which commit needs. Tests drive
 * DetachedFetchEditor through its constructors and end, then check refs, HEAD, the temporary
 * directory and the meta store. cutOff stops a fetch part way, so the continue tests start from a
 * partial temporary repository.
 */
package app.rebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.errors.AppException;
import app.errors.CloneException;
import app.svn.remote.GitClient;
import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteConfig;
import app.svn.remote.RemoteConfigs;
import app.svn.remote.RevisionInfo;
import app.svn.remote.BranchLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DetachedFetchTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The ref that the spec "trunk:refs/remotes/svn/trunk" maps trunk to; most assertions read the
   * checkout or the revision map through it.
   */
  private static final GitRef TRUNK = GitRef.of("refs/remotes/svn/trunk");

  private final GitClient git = new GitClient("git");

  /**
   * Null until setUp runs, so commit cannot be used before then.
   */
  private String url;

  private GitConfigSource repo;

  /**
   * Each call makes exactly one Subversion revision; setUp's two calls make r1 and r2, so a test's
   * first commit makes r3.
   */
  private void commit(String... actions) throws Exception {
    SubmoduleTest.commit(tmp, url, actions);
  }

  /** Two revisions on trunk, and a bare Git repository with the svn-remote, nothing fetched. */
  @Before
  public void setUp() throws Exception {
    File svn = tmp.newFolder("svn");
    SubmoduleTest.run(null, "svnadmin", "create", svn.getPath());
    url = RemoteUrl.fromFile(svn).toString();
    // r1 creates the standard layout with a.txt, and r2 adds b.txt, so trunk has content in both
    // revisions.
    commit("mkdir trunk", "mkdir branches", "mkdir tags", "put trunk/a.txt one");
    commit("put trunk/b.txt two");
    repo = GitConfigSource.open(tmp.newFolder("git"), ConfigKeys.DEFAULT, RepoCheck.DEFAULT);
    repo.createRepository(RemoteConfig.create(RemoteUrl.of(url), ScmType.SVN, BranchLayout.DEFAULT, false), true, true,
        null, SvnOptions.DEFAULT);
  }

  /** Starts a detached fetch of trunk at a revision (-1: the latest). */
  private void start(long peg, boolean skipFetch, boolean skipJoin, FetchReporter reporter) {
    // The spec maps Subversion trunk onto TRUNK; every test that calls this passes peg 2.
    new DetachedFetchEditor(repo, ScmType.SVN, new Change("trunk:refs/remotes/svn/trunk"), peg, skipFetch, skipJoin, git)
        .end(reporter);
  }

  /** A commit of the user's on the detached checkout, on master (HEAD). */
  private BlobId commitLocally() {
    // The local commit reuses the detached trunk commit's tree and has that commit as its single
    // parent, so its tree is identical to the checkout's.
    RevCommit detached = repo.parseCommit(repo.resolveBlob(TRUNK));
    CommitBuilder local = new CommitBuilder();
    local.setTreeId(detached.getTree());
    local.setParentId(detached);
    local.setAuthor(new PersonIdent("me", "me@example.com"));
    local.setCommitter(local.getAuthor());
    local.setMessage("local");
    BlobId commit = repo.insertCommit(local);
    // master is pointed at the commit before HEAD is switched to it, so HEAD names a branch that
    // already exists.
    RefUpdater.updateRef(repo, GitRef.of("refs/heads/master"), commit, false);
    RefUpdater.switchHead(repo, GitRef.of("refs/heads/master"));
    return commit;
  }

  /**
   * Takes the repository as a parameter so cutOff can read the revision map of the temporary
   * repository as well as the main one.
   */
  private RevisionInfo revisions(GitConfigSource repository) {
    return repository.createRemote(repository.getRemoteRegistry().getRemote(ScmType.SVN)).getSvnRevision(TRUNK);
  }

  @Test
  public void joinsTheWholeHistoryUnderTheDetachedCheckout() throws Exception {
    // Makes r3, but the fetch is pegged at 2, so HEAD should stay at r2 while trunk's joined
    // history reaches r3.
    commit("put trunk/c.txt three");
    start(2, false, false, FetchReporter.NONE);

    RevisionInfo revisions = revisions(repo);
    RevCommit r3 = repo.parseCommit(revisions.getBlobAt(3));
    RevCommit r2 = repo.parseCommit(revisions.getBlobAt(2));
    // The chain r3 → r2 → r1 shows the whole history was joined, while HEAD below stays on the
    // pegged r2.
    assertEquals(r3, repo.parseCommit(repo.resolveBlob(TRUNK)));
    assertEquals(r2, r3.getParent(0));
    assertEquals(revisions.getBlobAt(1), BlobId.of(r2.getParent(0)));
    assertEquals(r2, repo.parseCommit(repo.resolveBlob(GitRef.HEAD)));
    // A finished join leaves no temporary directory and no meta store target, and records "svn" as
    // the svn-git-remote setting.
    assertFalse(repo.getGitDir().getTempDirectory().exists());
    assertNull(repo.getMetaStore().getTarget());
    assertEquals("svn", repo.getMetaStore().getValue(RemoteConfigs.SETTINGS, "svn", RemoteConfigs.SVN_GIT_REMOTE));
  }

  @Test
  public void joinRefusesAHistoryWhoseTreeDiffersFromTheCheckout() throws Exception {
    // Leaves trunk at r2 for commitLocally; the Subversion repository is then rebuilt so that its
    // r2 differs from the one fetched.
    start(2, true, true, FetchReporter.NONE);
    BlobId detached = repo.resolveBlob(TRUNK);
    BlobId local = commitLocally();
    String uuid = repo.createRemote(repo.getRemoteRegistry().getRemote(ScmType.SVN)).getUuid();
    File svn = new File(tmp.getRoot(), "svn");
    SubmoduleTest.run(null, "rm", "-r", svn.getPath());
    SubmoduleTest.run(null, "svnadmin", "create", svn.getPath());
    // Keeps the UUID the checkout's remote recorded; the only difference from the first history is
    // r2's b.txt text, "other" instead of "two".
    SubmoduleTest.run(null, "svnadmin", "setuuid", svn.getPath(), uuid);
    commit("mkdir trunk", "mkdir branches", "mkdir tags", "put trunk/a.txt one");
    commit("put trunk/b.txt other");

    // The continue must throw CloneException and must leave both trunk and HEAD where they were
    // before it.
    try {
      new DetachedFetchEditor(repo, false, false, git).end(FetchReporter.NONE);
      fail();
    } catch (CloneException e) {
      assertEquals(detached, repo.resolveBlob(TRUNK));
      assertEquals(local, repo.resolveBlob(GitRef.HEAD));
    }
  }

  @Test
  public void abortLeavesTheMainRepositoryAsItWas() throws Exception {
    start(2, true, true, FetchReporter.NONE);
    commitLocally();
    new DetachedFetchEditor(repo, false, true, git).end(FetchReporter.NONE);
    // Snapshots every ref after the continue. Matched entries are removed below, so a ref added by
    // the abort fails the comparison against null, and a leftover entry means a ref was deleted.
    Map<GitRef, BlobId> refs = new HashMap<GitRef, BlobId>();
    for (GitRef ref : repo.listRefs()) {
      refs.put(ref, repo.resolveBlob(ref));
    }
    BlobId r2 = revisions(repo).getBlobAt(2);

    // The three-argument constructor with true is the abort under test.
    new DetachedFetchEditor(repo, true, git).end(FetchReporter.NONE);

    for (GitRef ref : repo.listRefs()) {
      assertEquals(refs.remove(ref), repo.resolveBlob(ref));
    }
    assertEquals(0, refs.size());
    // r2 is still mapped and r1 is still absent, so nothing fetched in the temporary repository
    // reached the main revision map.
    assertEquals(r2, revisions(repo).getBlobAt(2));
    assertNull(revisions(repo).getBlobAt(1));
    // After an abort there is no fetch to continue, so a continue fails with the not-started
    // message.
    try {
      new DetachedFetchEditor(repo, false, false, git).end(FetchReporter.NONE);
      fail();
    } catch (AppException e) {
      assertEquals("Cannot continue detached fetch: it is not started", e.getMessage());
    }
  }

  /** Starts a detached fetch of the latest revision from a start revision (-1: none), cut off after its first. */
  private void cutOff(long startRevision) throws Exception {
    // Makes r3 outside trunk, so a fetch of the latest revision has more than one revision to work
    // through.
    commit("mkdir branches/b");
    DetachedFetchEditor fetch = new DetachedFetchEditor(repo, ScmType.SVN, new Change("trunk:refs/remotes/svn/trunk"), -1, false, false, git);
    fetch.setStartRevision(startRevision);
    try {
      fetch.end(new NoOpReporter() {
        @Override
        public void reportProgress(long current, long total) {
          // The first progress report throws, and end propagates the exception as the catch shows.
          // The fetch therefore stops after r1.
          throw new IllegalStateException("cut off");
        }
      });
      fail();
    } catch (IllegalStateException e) {
      assertEquals("cut off", e.getMessage());
    }
    // The partial fetch lives in the temporary directory as a repository of its own; its revision
    // map stops at r1.
    GitConfigSource temporary = repo.withDirectory(repo.getGitDir().getTempDirectory());
    assertEquals(1, revisions(temporary).getLastRevision());
  }

  @Test
  public void continueFetchesOnFromWhereTheFetchWasCutOff() throws Exception {
    // The local commit is made on the partially fetched checkout; the continue must fetch r2, link
    // it to r1, and keep master's "local" commit on top of r2.
    cutOff(-1);
    commitLocally();

    new DetachedFetchEditor(repo, false, false, git).end(FetchReporter.NONE);

    RevCommit r2 = repo.parseCommit(revisions(repo).getBlobAt(2));
    assertEquals(revisions(repo).getBlobAt(1), BlobId.of(r2.getParent(0)));
    RevCommit master = repo.parseCommit(repo.resolveBlob(GitRef.of("refs/heads/master")));
    assertEquals("local", master.getFullMessage());
    assertEquals(r2, master.getParent(0));
  }

  @Test
  public void continueWithAStartRevisionFetchesTheRevisionsTheWorkingCopyLacks() throws Exception {
    // With start revision 1, the continue must still produce an r2 whose parent is the r1 commit.
    cutOff(1);

    new DetachedFetchEditor(repo, false, false, git).end(FetchReporter.NONE);

    assertEquals(revisions(repo).getBlobAt(1), BlobId.of(repo.parseCommit(revisions(repo).getBlobAt(2)).getParent(0)));
  }
}
