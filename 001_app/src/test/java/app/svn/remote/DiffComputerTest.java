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

  @Test
  public void propertyChangeBetweenTwoFetchedCommits() throws Exception {
    File svn = tmp.newFolder("svn");
    run("svnadmin", "create", svn.getPath());
    String url = RemoteUrl.fromFile(svn).toString();
    File text = tmp.newFile();
    Files.write(text.toPath(), "one\n".getBytes());
    run("svnmucc", "-m", "r", "-U", url, "mkdir", "trunk", "put", text.getPath(), "trunk/a.txt");
    run("svnmucc", "-m", "r", "-U", url, "propset", "my:prop", "value", "trunk/a.txt");
    Files.write(text.toPath(), "two\n".getBytes());
    run("svnmucc", "-m", "r", "-U", url, "put", text.getPath(), "trunk/a.txt");

    GitConfigSource repo = GitConfigSource.open(tmp.newFolder("git"), ConfigKeys.DEFAULT, RepoCheck.DEFAULT);
    repo.createRepository(RemoteConfig.create(RemoteUrl.of(url), ScmType.SVN, SvnLocation2.DEFAULT, false), true, true, null,
        SvnOptions.DEFAULT);
    new TimeoutConfigurator(repo, ScmType.SVN, null).execute(FetchReporter.NONE);
    Repository git = repo.getRepository();
    RevCommit third = new RevWalk(git).parseCommit(git.resolve("refs/remotes/svn/trunk"));
    BlobId second = BlobId.of(third.getParent(0));

    ChangeSet changes = new DiffComputer(repo, second).diffRevision(second);
    assertEquals("value", changes.getProperties("a.txt").get("my:prop").getString());
    assertFalse(new DiffComputer(repo, BlobId.of(third)).hasChanges(BlobId.of(third)));
  }
}
