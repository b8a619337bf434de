/*
 * End-to-end tests that run real svnadmin, svnmucc, svn and git processes against a local
 * Subversion repository and a Git repository fetched from it. Each test starts from fetched, which
 * makes revision 1 with trunk/a.txt and trunk/b.txt and puts master on trunk. It then commits in
 * the work directory and runs DcommitCommand, DeleteBranchCommand or RebaseStep. The Subversion
 * side is checked through svn log, cat and ls output. The Git side is checked through the commits
 * the refs resolve to, including the "/trunk@N " markers expected in the messages of fetched
 * commits.
 */
package app.rebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.svn.remote.GitClient;
import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteConfig;
import app.svn.remote.RevisionRef;
import app.svn.remote.BranchLayout;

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

  /**
   * Subversion URL of the project directory below the repository root; fetched sets it, and put
   * and the assertions use it.
   */
  private String url;
  /**
   * Where git commands run: the fetched repository itself when it has a working tree, otherwise a
   * clone of the bare one.
   */
  private File work;

  /**
   * All output is read before waitFor, so a full pipe buffer cannot stall the child; stderr is
   * merged in, and the whole output becomes the failure message when the exit code is not zero.
   */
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
    // The identity is passed with -c so commits succeed in the clone, which gets no user config
    // from these tests.
    List<String> command = new ArrayList<String>(Arrays.asList("git", "-c", "user.name=u", "-c", "user.email=u@h"));
    command.addAll(Arrays.asList(args));
    run(work, command.toArray(new String[0]));
  }

  /** Commits the text to the path in Subversion, as someone else. */
  private void put(String text, String path) throws Exception {
    // svnmucc put reads its content from a file; the path is relative to url, so "trunk/a.txt"
    // means /project/trunk/a.txt.
    File file = tmp.newFile();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    run(tmp.getRoot(), "svnmucc", "-m", "theirs", "-U", url, "put", file.getPath(), path);
  }

  /**
   * A fetched Subversion project (below the repository's root) whose trunk holds a.txt and b.txt, with master on trunk: a working copy, or a bare
   * repository and a clone of it to commit in.
   */
  private GitConfigSource fetched(boolean bare) throws Exception {
    File svn = tmp.newFolder("svn");
    run(svn, "svnadmin", "create", svn.getPath());
    // The project sits one level below the repository root, so Subversion paths in the assertions
    // start with /project.
    url = RemoteUrl.fromFile(svn).toString() + "/project";
    File a = tmp.newFile();
    Files.write(a.toPath(), "one\n".getBytes(StandardCharsets.UTF_8));
    // A single svnmucc call makes revision 1: the project directory, trunk, branches and tags, and
    // both files with the content "one\n".
    run(svn, "svnmucc", "-m", "init", "-U", url, "mkdir", "", "mkdir", "trunk", "mkdir", "branches", "mkdir", "tags", "put",
        a.getPath(), "trunk/a.txt", "put", a.getPath(), "trunk/b.txt");
    File dir = tmp.newFolder("git");
    GitConfigSource repo = GitConfigSource.open(dir, ConfigKeys.DEFAULT, RepoCheck.DEFAULT);
    repo.createRepository(RemoteConfig.create(RemoteUrl.of(url), ScmType.SVN, BranchLayout.DEFAULT, false), bare, true, null,
        SvnOptions.DEFAULT);
    // Afterwards refs/remotes/svn/trunk must exist, since the next line resolves it with the
    // throwing lookup and points master at it.
    new TimeoutConfigurator(repo, ScmType.SVN, null).execute(FetchReporter.NONE);
    RefUpdater.updateRef(repo, GitRef.of("refs/heads/master"), repo.resolveBlobOrThrow(GitRef.of("refs/remotes/svn/trunk")),
        false);
    work = bare ? new File(tmp.getRoot(), "work") : dir;
    if (bare) {
      // A bare repository has no working tree, so commits are made in a clone and pushed back to
      // origin, which is the fetched repository.
      run(tmp.getRoot(), "git", "clone", "-q", dir.getPath(), work.getPath());
    } else {
      // Makes the index and working tree match the new master, so a.txt and b.txt are there to
      // edit and status starts clean.
      git("reset", "-q", "--hard");
      git("config", "user.name", "u");
      git("config", "user.email", "u@h");
    }
    return repo;
  }

  private RevCommit commitOf(GitConfigSource repo, String ref) throws Exception {
    // resolve accepts revision expressions, so a name such as "refs/heads/master~1" reaches an
    // ancestor.
    return new RevWalk(repo.getRepository()).parseCommit(repo.getRepository().resolve(ref));
  }

  @Test
  public void sendsEachCommitAsARevisionAndMovesTheBranchToTheFetchedOnes() throws Exception {
    GitConfigSource repo = fetched(true);
    write("a.txt", "two\n");
    write("c.txt", "new\n");
    git("add", "a.txt", "c.txt");
    git("commit", "-q", "-m", "edit and add");
    git("mv", "b.txt", "d.txt");
    git("commit", "-q", "-m", "rename");
    git("push", "-q", "origin", "master");
    // The push wrote to the bare repository from another process; repo is reopened so it sees the
    // pushed master.
    repo.reopen();

    DcommitCommand dcommit = new DcommitCommand(repo, new GitClient("git"));
    dcommit.setTargetRef(GitRef.of("refs/heads/master"));
    dcommit.end(FetchReporter.NONE);

    // Revision 2 holds the edit and the add. Revision 3 is the rename, which Subversion must
    // record as a copy of b.txt at revision 2 plus a delete, not as an unrelated add.
    String log = run(work, "svn", "log", "-v", "-r", "2:3", url);
    assertTrue(log, log.contains("M /project/trunk/a.txt") && log.contains("A /project/trunk/c.txt") && log.contains("edit and add"));
    assertTrue(log, log.contains("A /project/trunk/d.txt (from /project/trunk/b.txt:2)") && log.contains("D /project/trunk/b.txt"));
    assertEquals("two\n", run(work, "svn", "cat", url + "/trunk/a.txt"));
    // master must end up as the fetched trunk commit itself, carrying revision 3, with its parent
    // carrying revision 2; so both local commits were replaced by fetched ones.
    RevCommit master = commitOf(repo, "refs/heads/master");
    assertEquals(commitOf(repo, "refs/remotes/svn/trunk"), master);
    assertTrue(master.getFullMessage(), master.getFullMessage().contains("/trunk@3 "));
    assertTrue(commitOf(repo, "refs/heads/master~1").getFullMessage().contains("/trunk@2 "));
  }

  @Test
  public void createsTheBranchAsACopyFirst() throws Exception {
    GitConfigSource repo = fetched(true);
    write("a.txt", "feature\n");
    git("commit", "-q", "-a", "-m", "on the branch");
    git("push", "-q", "origin", "master");
    repo.reopen();

    DcommitCommand dcommit = new DcommitCommand(repo, new GitClient("git"));
    dcommit.setTargetRef(GitRef.of("refs/heads/master"));
    // Expected effect, checked below: revision 2 copies trunk at revision 1 to branches/f, and
    // revision 3 holds the edit on the branch.
    dcommit.setSourceBranch(Change.parse("branches/f:refs/remotes/svn/branches/f"));
    dcommit.setBranchCreated(true);
    dcommit.end(FetchReporter.NONE);

    String log = run(work, "svn", "log", "-v", "-r", "2:3", url);
    assertTrue(log, log.contains("A /project/branches/f (from /project/trunk:1)") && log.contains("Created branch /branches/f from /trunk:1"));
    assertTrue(log, log.contains("M /project/branches/f/a.txt") && log.contains("on the branch"));
    // trunk keeps its revision 1 content, so the edit went only to the branch.
    assertEquals("one\n", run(work, "svn", "cat", url + "/trunk/a.txt"));
    // master ends on the fetched branch commit, not on trunk.
    assertEquals(commitOf(repo, "refs/remotes/svn/branches/f"), commitOf(repo, "refs/heads/master"));
  }

  @Test
  public void rebasesOntoRevisionsOfOthersAndRefusesAnOutOfDateFile() throws Exception {
    GitConfigSource repo = fetched(false);
    // A revision by someone else (revision 2) that master does not have yet; the two local commits
    // must land after it.
    put("other\n", "trunk/o.txt");
    write("a.txt", "two\n");
    git("commit", "-q", "-a", "-m", "c1");
    write("b.txt", "three\n");
    git("commit", "-q", "-a", "-m", "c2");
    DcommitCommand dcommit = new DcommitCommand(repo, new GitClient("git"));
    dcommit.setTargetRef(GitRef.of("refs/heads/master"));
    dcommit.end(FetchReporter.NONE);

    assertEquals("three\n", run(work, "svn", "cat", url + "/trunk/b.txt"));
    RevCommit master = commitOf(repo, "refs/heads/master");
    assertEquals(commitOf(repo, "refs/remotes/svn/trunk"), master);
    // Revision 2 is o.txt, 3 is c1 and 4 is c2, so master~2 is the fetched revision 2 commit.
    assertTrue(master.getFullMessage().contains("/trunk@4 "));
    assertTrue(commitOf(repo, "refs/heads/master~2").getFullMessage().contains("/trunk@2 "));
    // The non-bare working tree moves along too: it gains o.txt and has nothing uncommitted.
    assertEquals("other\n", new String(Files.readAllBytes(new File(work, "o.txt").toPath()), StandardCharsets.UTF_8));
    assertEquals("", run(work, "git", "status", "--porcelain"));

    // Second round: trunk/a.txt changes in Subversion (revision 5) while the local commit edits
    // the same file on top of revision 4.
    put("theirs\n", "trunk/a.txt");
    write("a.txt", "mine\n");
    git("commit", "-q", "-a", "-m", "mine");
    ObjectId before = repo.getRepository().resolve("refs/heads/master");
    dcommit = new DcommitCommand(repo, new GitClient("git"));
    dcommit.setTargetRef(GitRef.of("refs/heads/master"));
    try {
      dcommit.end(FetchReporter.NONE);
      fail();
    } catch (app.errors.ConflictException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("out of date"));
    }
    // The send is refused, the Subversion file keeps the other content, and master stays where it
    // was.
    assertEquals("theirs\n", run(work, "svn", "cat", url + "/trunk/a.txt"));
    assertEquals(before, repo.getRepository().resolve("refs/heads/master"));
  }

  @Test
  public void abortsTheRebaseWhenTheCommitsLeftConflictWithTheFetchedRevision() throws Exception {
    GitConfigSource repo = fetched(false);
    write("b.txt", "mine\n");
    git("commit", "-q", "-a", "-m", "c1");
    write("a.txt", "mine\n");
    git("commit", "-q", "-a", "-m", "c2");
    // Changes a.txt in Subversion after c2 edited it locally, so c2 cannot be applied on the
    // fetched revision.
    put("theirs\n", "trunk/a.txt");
    ObjectId before = repo.getRepository().resolve("refs/heads/master");
    DcommitCommand dcommit = new DcommitCommand(repo, new GitClient("git"));
    dcommit.setTargetRef(GitRef.of("refs/heads/master"));
    try {
      dcommit.end(FetchReporter.NONE);
      fail();
    } catch (app.errors.ConflictException e) {
      // After the conflict, master and HEAD must point at the commit they had before, and the
      // working tree must be clean.
      assertEquals(before, repo.getRepository().resolve("refs/heads/master"));
      assertEquals(before, repo.getRepository().resolve("HEAD"));
      assertEquals("", run(work, "git", "status", "--porcelain"));
    }
  }

  @Test
  public void aWorkingTreeThatRefusesTheMoveLeavesHeadOnTheBranch() throws Exception {
    GitConfigSource repo = fetched(false);
    put("theirs\n", "trunk/a.txt");
    new TimeoutConfigurator(repo, ScmType.SVN, null).execute(FetchReporter.NONE);
    try {
      // The overridden onRefChange throws as a working tree that refuses the checkout would. HEAD
      // must stay attached to refs/heads/master, which getFullBranch reports as the full ref name
      // rather than a commit id.
      RefUpdater.updateRefWithCallback(repo, GitRef.of("refs/heads/master"),
          new RevisionRef(repo.resolveBlobOrThrow(GitRef.of("refs/remotes/svn/trunk"))), new GitClient("git") {
            @Override
            public void onRefChange(GitConfigSource r, RevisionRef target, boolean updateWorkingTree) {
              throw new app.errors.ConflictException("a.txt");
            }
          });
      fail();
    } catch (app.errors.ConflictException e) {
      assertEquals("refs/heads/master", repo.getRepository().getFullBranch());
    }
  }

  @Test
  public void deletesARemoteBranch() throws Exception {
    GitConfigSource repo = fetched(true);
    // Copies trunk at revision 1 to branches/b directly in Subversion (revision 2) and fetches it,
    // so refs/remotes/svn/branches/b exists for the command.
    run(work, "svnmucc", "-m", "branch", "-U", url, "cp", "1", "trunk", "branches/b");
    new TimeoutConfigurator(repo, ScmType.SVN, null).execute(FetchReporter.NONE);

    new DeleteBranchCommand(repo, GitRef.of("refs/remotes/svn/branches/b")).end(FetchReporter.NONE);

    // The branch is gone from the listing, and the newest revision records its deletion.
    assertEquals("", run(work, "svn", "ls", url + "/branches"));
    assertTrue(run(work, "svn", "log", "-v", "-r", "HEAD", url).contains("D /project/branches/b"));
  }

  @Test
  public void rebasesLocalCommitsAndAbortsOnAConflict() throws Exception {
    GitConfigSource repo = fetched(true);
    write("a.txt", "mine\n");
    git("commit", "-q", "-a", "-m", "mine");
    git("push", "-q", "origin", "master");
    File b = tmp.newFile();
    Files.write(b.toPath(), "theirs\n".getBytes(StandardCharsets.UTF_8));
    run(work, "svnmucc", "-m", "b", "-U", url, "put", b.getPath(), "trunk/b.txt");
    // first and second are trunk before and after fetching the b.txt change; the rebase moves
    // master's local commit from first onto second.
    BlobId first = repo.resolveBlobOrThrow(GitRef.of("refs/remotes/svn/trunk"));
    new TimeoutConfigurator(repo, ScmType.SVN, null).execute(FetchReporter.NONE);
    BlobId second = repo.resolveBlobOrThrow(GitRef.of("refs/remotes/svn/trunk"));

    RebaseStep rebase = new RebaseStep(repo, first, second, new GitClient("git"));
    rebase.setHandler(new ReferenceUpdater(repo, new GitClient("git"), Arrays.asList(GitRef.of("refs/heads/master"))));
    rebase.end(FetchReporter.NONE);

    RevCommit master = commitOf(repo, "refs/heads/master");
    assertEquals(second.getObjectId(), master.getParent(0));
    // The bare repository has no working tree, so file contents are read from master with git show
    // through --git-dir.
    assertEquals("theirs\n", run(work, "git", "--git-dir", repo.getGitDir().getPath(), "show", "master:b.txt"));
    assertEquals("mine\n", run(work, "git", "--git-dir", repo.getGitDir().getPath(), "show", "master:a.txt"));

    // Puts "theirs\n" into trunk/a.txt, which the local commit also changed, so this second rebase
    // must conflict.
    run(work, "svnmucc", "-m", "a", "-U", url, "put", b.getPath(), "trunk/a.txt");
    new TimeoutConfigurator(repo, ScmType.SVN, null).execute(FetchReporter.NONE);
    rebase = new RebaseStep(repo, second, repo.resolveBlobOrThrow(GitRef.of("refs/remotes/svn/trunk")), new GitClient("git"));
    rebase.setHandler(new ReferenceUpdater(repo, new GitClient("git"), Arrays.asList(GitRef.of("refs/heads/master"))));
    try {
      rebase.end(FetchReporter.NONE);
      fail();
    } catch (app.errors.ConflictException e) {
      // master keeps the commit from the first rebase, and HEAD stays on the branch.
      assertEquals(master, commitOf(repo, "refs/heads/master"));
      assertEquals("refs/heads/master", repo.getRepository().getFullBranch());
    }
  }

  @Test
  public void resumesARebaseOnceItsConflictIsResolved() throws Exception {
    GitConfigSource repo = fetched(false);
    BlobId first = repo.resolveBlobOrThrow(GitRef.of("refs/remotes/svn/trunk"));
    write("a.txt", "mine\n");
    git("commit", "-q", "-a", "-m", "mine");
    put("theirs\n", "trunk/a.txt");
    new TimeoutConfigurator(repo, ScmType.SVN, null).execute(FetchReporter.NONE);
    BlobId second = repo.resolveBlobOrThrow(GitRef.of("refs/remotes/svn/trunk"));
    GitClient client = new GitClient("git");

    RebaseStep rebase = new RebaseStep(repo, first, second, client);
    // With preserve-work turned off, the conflict is expected to leave a merge state in
    // rebase.getState().
    rebase.setPreserveWork(false);
    rebase.setHandler(new ReferenceUpdater(repo, client, Arrays.asList(GitRef.of("refs/heads/master"))));
    try {
      rebase.end(FetchReporter.NONE);
      fail();
    } catch (app.errors.ConflictException e) {
      assertTrue(rebase.getState().isMerge());
    }
    // Resolved by hand: the file gets merged content and is staged before a new RebaseStep is
    // built from the saved state.
    write("a.txt", "both\n");
    git("add", "a.txt");
    RebaseStep resumed = new RebaseStep(repo, rebase.getState(), client);
    resumed.setHandler(new ReferenceUpdater(repo, client, Arrays.asList(GitRef.of("refs/heads/master"))));
    resumed.end(FetchReporter.NONE);

    RevCommit master = commitOf(repo, "refs/heads/master");
    // The resumed rebase puts the local commit, with its own message and the resolved content, on
    // top of second; HEAD stays on master and nothing is left uncommitted.
    assertEquals(second.getObjectId(), master.getParent(0));
    assertEquals("mine", master.getFullMessage().trim());
    assertEquals("both\n", run(work, "git", "show", "master:a.txt"));
    assertEquals("refs/heads/master", repo.getRepository().getFullBranch());
    assertEquals("", run(work, "git", "status", "--porcelain"));
  }
}
