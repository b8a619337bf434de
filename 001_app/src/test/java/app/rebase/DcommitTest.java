package app.rebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.svn.remote.GitClient;
import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteConfig;
import app.svn.remote.SvnLocation2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DcommitTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String url;
  private File work;

  private String run(File dir, String... command) throws Exception {
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(out, 0, process.waitFor());
    return out;
  }

  private void write(String path, String text) throws Exception {
    Files.write(new File(work, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private void git(String... args) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList("git", "-c", "user.name=u", "-c", "user.email=u@h"));
    command.addAll(Arrays.asList(args));
    run(work, command.toArray(new String[0]));
  }

  /** A fetched Subversion repository whose trunk holds a.txt and b.txt, master on trunk, and a clone of it. */
  private GitConfigSource fetched() throws Exception {
    File svn = tmp.newFolder("svn");
    run(svn, "svnadmin", "create", svn.getPath());
    url = RemoteUrl.fromFile(svn).toString();
    File a = tmp.newFile();
    Files.write(a.toPath(), "one\n".getBytes(StandardCharsets.UTF_8));
    run(svn, "svnmucc", "-m", "init", "-U", url, "mkdir", "trunk", "mkdir", "branches", "mkdir", "tags", "put", a.getPath(),
        "trunk/a.txt", "put", a.getPath(), "trunk/b.txt");
    File bare = tmp.newFolder("git");
    GitConfigSource repo = GitConfigSource.open(bare, ConfigKeys.DEFAULT, RepoCheck.DEFAULT);
    repo.createRepository(RemoteConfig.create(RemoteUrl.of(url), ScmType.SVN, SvnLocation2.DEFAULT, false), true, true, null,
        SvnOptions.DEFAULT);
    new TimeoutConfigurator(repo, ScmType.SVN, null).execute(FetchReporter.NONE);
    RefUpdater.updateRef2(repo, GitRef.of("refs/heads/master"), repo.resolveBlobOrThrow(GitRef.of("refs/remotes/svn/trunk")),
        false);
    work = new File(tmp.getRoot(), "work");
    run(tmp.getRoot(), "git", "clone", "-q", bare.getPath(), work.getPath());
    return repo;
  }

  private RevCommit commitOf(GitConfigSource repo, String ref) throws Exception {
    return new RevWalk(repo.getRepository()).parseCommit(repo.getRepository().resolve(ref));
  }

  @Test
  public void sendsEachCommitAsARevisionAndMovesTheBranchToTheFetchedOnes() throws Exception {
    GitConfigSource repo = fetched();
    write("a.txt", "two\n");
    write("c.txt", "new\n");
    git("add", "a.txt", "c.txt");
    git("commit", "-q", "-m", "edit and add");
    git("mv", "b.txt", "d.txt");
    git("commit", "-q", "-m", "rename");
    git("push", "-q", "origin", "master");
    repo.reopen();

    DcommitCommand dcommit = new DcommitCommand(repo, new GitClient("git"));
    dcommit.setTargetRef(GitRef.of("refs/heads/master"));
    dcommit.end(FetchReporter.NONE);

    String log = run(work, "svn", "log", "-v", "-r", "2:3", url);
    assertTrue(log, log.contains("M /trunk/a.txt") && log.contains("A /trunk/c.txt") && log.contains("edit and add"));
    assertTrue(log, log.contains("A /trunk/d.txt (from /trunk/b.txt:2)") && log.contains("D /trunk/b.txt"));
    assertEquals("two\n", run(work, "svn", "cat", url + "/trunk/a.txt"));
    RevCommit master = commitOf(repo, "refs/heads/master");
    assertEquals(commitOf(repo, "refs/remotes/svn/trunk"), master);
    assertTrue(master.getFullMessage(), master.getFullMessage().contains("/trunk@3 "));
    assertTrue(commitOf(repo, "refs/heads/master~1").getFullMessage().contains("/trunk@2 "));
  }
}
