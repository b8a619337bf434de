/*
 * Tests GitClient's merge and stash against a real repository that the git command line builds in
 * a temporary folder. Each test starts from the single commit of a.txt that init makes, and uses
 * the helpers to run git and read files back. One test merges two branch tips into one commit, one
 * expects a ConflictException when both sides change a.txt, and one checks that a stash is applied
 * after untracked files are removed.
 */
package app.svn.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.errors.ConflictException;
import app.rebase.BlobId;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitClientTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir;

  /**
   * Runs git in dir with stderr merged into stdout, and returns the trimmed output.
   */
  private String git(String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = "git";
    System.arraycopy(args, 0, command, 1, args.length);
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    // The output is the assertion message, so a command that exits nonzero fails the test and
    // shows what git printed.
    assertEquals(output, 0, process.waitFor());
    return output;
  }

  private void commit(String path, String text) throws Exception {
    Files.write(new File(dir, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    git("add", path);
    git("commit", "-q", "-m", path);
  }

  private String read(String path) throws Exception {
    return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
  }

  private BlobId id(String revision) throws Exception {
    return BlobId.of(ObjectId.fromString(git("rev-parse", revision)));
  }

  @Before
  public void init() throws Exception {
    dir = tmp.newFolder("git");
    git("init", "-q");
    // git commit refuses to run without a user name and email, so both are set in the new
    // repository.
    git("config", "user.name", "t");
    git("config", "user.email", "t@example.com");
    commit("a.txt", "one\n");
  }

  @Test
  public void mergesRevisionsIntoOneCommit() throws Exception {
    git("checkout", "-q", "-b", "side");
    commit("b.txt", "side\n");
    // "checkout -" returns to the branch that was checked out before side, whatever its default
    // name is.
    git("checkout", "-q", "-");
    commit("c.txt", "main\n");
    BlobId main = id("HEAD");
    BlobId side = id("side");

    new GitClient("git").mergeRevisions(dir, Arrays.asList(main, side));

    // %P prints the parents separated by spaces, so this checks that the merge commit has main and
    // side as parents, in the order they were given.
    assertEquals(main + " " + side, git("log", "-1", "--format=%P"));
    assertEquals("side\n", read("b.txt"));
    assertEquals("main\n", read("c.txt"));
  }

  @Test(expected = ConflictException.class)
  public void conflictingMergeIsAConflict() throws Exception {
    git("checkout", "-q", "-b", "side");
    commit("a.txt", "side\n");
    git("checkout", "-q", "-");
    commit("a.txt", "main\n");

    new GitClient("git").mergeRevisions(dir, Arrays.asList(id("HEAD"), id("side")));
  }

  @Test
  public void stashIsAppliedOverACleanedTree() throws Exception {
    Files.write(new File(dir, "a.txt").toPath(), "changed\n".getBytes(StandardCharsets.UTF_8));
    git("stash", "-q");
    BlobId stash = id("stash@{0}");
    // junk.txt is untracked after the stash, so its removal shows that the tree is cleaned before
    // the stash is applied.
    Files.write(new File(dir, "junk.txt").toPath(), "junk\n".getBytes(StandardCharsets.UTF_8));

    new GitClient("git").stash(dir, stash);

    assertEquals("changed\n", read("a.txt"));
    assertFalse(new File(dir, "junk.txt").exists());
  }
}
