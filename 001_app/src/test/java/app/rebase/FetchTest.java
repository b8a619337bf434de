/*
 * Tests fetching Subversion history into Git from start to finish, making repositories with
 * svnadmin and svnmucc through the SubmoduleTest helpers. The first test builds a history with a
 * branch, a tag and a merge recorded by svn:mergeinfo. It checks the resulting commit graph, the
 * tag, the file contents and the git-svn-id message, then fetches again and checks that only the
 * new revision is added. The second test writes an svn-remote by hand with git config and expects
 * reading its registry to fail.
 */
package app.rebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.errors.AppException;
import app.svn.remote.CommitBuilders;
import app.svn.remote.DiffComputerTest;
import app.svn.remote.GitConfigSource;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FetchTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String url;

  private void commit(String... actions) throws Exception {
    SubmoduleTest.commit(tmp, url, actions);
  }

  /**
   * Used only with paths the commit contains; returns the blob's bytes decoded as UTF-8.
   */
  private String read(Repository git, RevCommit commit, String path) throws Exception {
    TreeWalk walk = TreeWalk.forPath(git, path, commit.getTree());
    return new String(git.open(walk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void fetchesBranchesTagsMergesAndThenOnlyNewRevisions() throws Exception {
    File svn = tmp.newFolder("svn");
    SubmoduleTest.run(null, "svnadmin", "create", svn.getPath());
    url = RemoteUrl.fromFile(svn).toString();
    commit("mkdir trunk", "mkdir branches", "mkdir tags", "put trunk/a.txt one");
    // r2 copies trunk@1 to branches/b, and r3 tags trunk@2 (unchanged since r1) as v1. r4 edits
    // a.txt on the branch, and r5 records branch revisions 2-4 as merged while setting trunk's
    // a.txt to "two".
    commit("cp 1 trunk branches/b");
    commit("cp 2 trunk tags/v1");
    commit("put branches/b/a.txt two");
    commit("propset svn:mergeinfo /branches/b:2-4 trunk", "put trunk/a.txt two");

    GitConfigSource repo = DiffComputerTest.fetched(tmp, url);

    Repository git = repo.getRepository();
    RevWalk walk = new RevWalk(git);
    RevCommit merge = walk.parseCommit(git.resolve("refs/remotes/svn/trunk"));
    RevCommit branch = walk.parseCommit(git.resolve("refs/remotes/svn/branches/b"));
    RevCommit first = walk.parseCommit(merge.getParent(0));
    // r5 becomes a two-parent commit: trunk's r1 commit first and the branch tip second. The
    // branch itself forks from that same r1 commit.
    assertArrayEquals(new ObjectId[] {first, branch}, merge.getParents());
    assertEquals(first, branch.getParent(0));
    assertEquals("two", read(git, merge, "a.txt"));
    assertEquals("one", read(git, first, "a.txt"));
    // Tags land under refs/remote-tags as annotated tag objects. v1's tag points at the r1 trunk
    // commit, because trunk had not changed by r2.
    RevTag tag = walk.parseTag(git.resolve("refs/remote-tags/svn/tags/v1"));
    assertEquals(first, tag.getObject());
    // The svnmucc message "r", a blank line, then a git-svn-id line naming trunk at revision 5 and
    // the repository UUID.
    assertEquals("r\n\ngit-svn-id: " + url + "/trunk@5 " + repo.createRemote(repo.getRemoteRegistry().getRemote(ScmType.SVN)).getUuid() + "\n",
        merge.getFullMessage());

    // r6 adds a file in a new directory. The second fetch must add exactly one single-parent
    // commit on top of the merge.
    commit("mkdir trunk/d", "put trunk/d/c.txt three");
    new TimeoutConfigurator(repo, ScmType.SVN, null).execute(FetchReporter.NONE);
    RevCommit next = new RevWalk(repo.getRepository()).parseCommit(repo.getRepository().resolve("refs/remotes/svn/trunk"));
    assertEquals(merge, next.getParent(0));
    assertEquals(1, next.getParentCount());
    assertEquals("three", read(repo.getRepository(), next, "d/c.txt"));
    assertEquals(1, repo.createRemote(repo.getRemoteRegistry().getRemote(ScmType.SVN)).getMinimumRevision());
    BlobId inSubtree = BlobId.of(TreeWalk.forPath(repo.getRepository(), "d/c.txt", next.getTree()).getObjectId(0));
    // The blob in the new subdirectory must be among the collected object ids, not only the
    // objects at the tree root.
    assertTrue(CommitBuilders.collectObjectIds(repo).contains(inSubtree));
    repo.close();
  }

  @Test
  public void aRemoteWithoutTrunkWhoseBranchesAndTagsIntersectIsRefused() throws Exception {
    File git = tmp.newFolder("git");
    SubmoduleTest.run(null, "git", "init", "-q", "--bare", git.getPath());
    SubmoduleTest.run(git, "git", "config", "svn-remote.svn.url", "file:///svn");
    SubmoduleTest.run(git, "git", "config", "svn-remote.svn.branches", "branches/*:refs/remotes/svn/*");
    SubmoduleTest.run(git, "git", "config", "svn-remote.svn.tags", "tags/*:refs/remotes/svn/tags/*");
    try {
      GitConfigSource.open(git, ConfigKeys.DEFAULT, RepoCheck.DEFAULT).getRemoteRegistry();
      fail();
    } catch (AppException e) {
      // Only the ending " intersect" is checked; the full message is shown if the assertion fails.
      assertTrue(e.getMessage(), e.getMessage().endsWith(" intersect"));
    }
  }
}
