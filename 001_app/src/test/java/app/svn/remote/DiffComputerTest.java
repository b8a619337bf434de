/*
 * Tests DiffComputer on history fetched from Subversion. A property set in one revision appears in
 * that revision's change set, and a merge diffed with its parent shows no property change, the
 * same result on every call. It also provides fetched, used by FetchTest, which creates a bare Git
 * repository with an svn remote and fetches once. repository must be called before any svnmucc
 * command, because it sets url.
 */
package app.svn.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.rebase.BlobId;
import app.rebase.ConfigKeys;
import app.rebase.FetchReporter;
import app.rebase.RemoteUrl;
import app.rebase.RepoCheck;
import app.rebase.ScmType;
import app.rebase.SvnOptions;
import app.rebase.TimeoutConfigurator;
import app.svn.remote.property.change.ChangeSet;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiffComputerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private void run(String... command) throws Exception {
    assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
  }

  private String url;

  /** A new Subversion repository, then a file with the text to commit. */
  private File repository(String text) throws Exception {
    File svn = tmp.newFolder("svn");
    run("svnadmin", "create", svn.getPath());
    url = RemoteUrl.fromFile(svn).toString();
    File file = tmp.newFile();
    // The texts are plain ASCII, so the default charset used by getBytes does not change the
    // bytes.
    Files.write(file.toPath(), text.getBytes());
    return file;
  }

  /** A bare Git repository with the revisions of the Subversion repository at the URL fetched. */
  public static GitConfigSource fetched(TemporaryFolder tmp, String url) throws Exception {
    GitConfigSource repo = GitConfigSource.open(tmp.newFolder("git"), ConfigKeys.DEFAULT, RepoCheck.DEFAULT);
    repo.createRepository(RemoteConfig.create(RemoteUrl.of(url), ScmType.SVN, BranchLayout.DEFAULT, false), true, true, null,
        SvnOptions.DEFAULT);
    new TimeoutConfigurator(repo, ScmType.SVN, null).execute(FetchReporter.NONE);
    return repo;
  }

  @Test
  public void propertyChangeBetweenTwoFetchedCommits() throws Exception {
    File text = repository("one\n");
    // r1 adds trunk and a.txt, r2 sets my:prop on a.txt, and r3 changes only its text to "two".
    run("svnmucc", "-m", "r", "-U", url, "mkdir", "trunk", "put", text.getPath(), "trunk/a.txt");
    run("svnmucc", "-m", "r", "-U", url, "propset", "my:prop", "value", "trunk/a.txt");
    Files.write(text.toPath(), "two\n".getBytes());
    run("svnmucc", "-m", "r", "-U", url, "put", text.getPath(), "trunk/a.txt");

    GitConfigSource repo = fetched(tmp, url);
    Repository git = repo.getRepository();
    RevCommit third = new RevWalk(git).parseCommit(git.resolve("refs/remotes/svn/trunk"));
    // The r2 commit, the parent of trunk's tip.
    BlobId second = BlobId.of(third.getParent(0));

    ChangeSet changes = new DiffComputer(repo, second).diffRevision(second);
    assertEquals("value", changes.getProperties("a.txt").get("my:prop").getString());
    // r3 changed a.txt's content but no property, and hasChanges is expected to be false for it.
    assertFalse(new DiffComputer(repo, BlobId.of(third)).hasChanges(BlobId.of(third)));
  }

  @Test
  public void aMergeIsDiffedEachTimeWithTheParentTheRevisionDescendsFrom() throws Exception {
    File text = repository("one\n");
    // r1 adds trunk, branches and a.txt; r2 copies trunk to b; r3 adds c.txt on trunk; r4 sets
    // my:prop on the branch's a.txt. r5 records 2-4 as merged and sets the same my:prop value on
    // trunk.
    run("svnmucc", "-m", "r", "-U", url, "mkdir", "trunk", "mkdir", "branches", "put", text.getPath(), "trunk/a.txt");
    run("svnmucc", "-m", "r", "-U", url, "cp", "1", "trunk", "branches/b");
    run("svnmucc", "-m", "r", "-U", url, "put", text.getPath(), "trunk/c.txt");
    run("svnmucc", "-m", "r", "-U", url, "propset", "my:prop", "value", "branches/b/a.txt");
    run("svnmucc", "-m", "r", "-U", url, "propset", "svn:mergeinfo", "/branches/b:2-4", "trunk", "propset", "my:prop", "value",
        "trunk/a.txt");
    GitConfigSource repo = fetched(tmp, url);
    Repository git = repo.getRepository();
    BlobId merge = BlobId.of(git.resolve("refs/remotes/svn/trunk"));

    // Built from the branch tip, which already carries my:prop=value, so diffing the merge with
    // its parent is expected to show no property change for a.txt.
    DiffComputer computer = new DiffComputer(repo, BlobId.of(git.resolve("refs/remotes/svn/branches/b")));
    // Run twice so that anything the computer keeps after the first call must not change the
    // second result.
    for (int i = 0; i < 2; i++) {
      assertEquals(0, computer.diffWithParent(merge).getProperties("a.txt").size());
    }
  }
}
