/*
 * Builds small Git repositories on disk with JGit and checks which committed files
 * LineEndingChecker reports as dirty under different attribute lines and core.autocrlf settings.
 * Each test commits its files with the line endings as written, then compares findDirty with the
 * expected files. One test also checks that a loaded checker notices when .gitattributes changes.
 */
package app.git.attributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.rebase.RepoCheck;
import app.svn.remote.encoding.SvnPathEncoder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LineEndingCheckerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private void write(File dir, String path, String text) throws Exception {
    Files.write(new File(dir, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void crlfFileUnderTextAutoIsDirtyAndAnAttributesChangeIsSeen() throws Exception {
    File dir = tmp.newFolder("git");
    Git git = Git.init().setDirectory(dir).call();
    write(dir, ".gitattributes", "* text=auto\n");
    write(dir, "a.txt", "one\r\ntwo\r\n");
    write(dir, "b.txt", "one\ntwo\n");
    git.add().addFilepattern(".").call();
    git.commit().setMessage("crlf committed as such").call();
    Repository repository = git.getRepository();

    // a.txt holds CRLF under text=auto, so it is the only file expected; b.txt already has LF
    // endings.
    assertEquals(Arrays.asList(new File(dir, "a.txt")),
        LineEndingChecker.create(repository, new SvnPathEncoder(null), null).findDirty());

    // The checker from load should be up to date right after the commit and stop being so once
    // .gitattributes is rewritten, with no commit in between.
    LineEndingChecker checker = LineEndingChecker.load(repository, new SvnPathEncoder(null), null);
    assertTrue(checker.isUpToDate());
    write(dir, ".gitattributes", "* -text\n");
    assertFalse(checker.isUpToDate());
  }

  @Test
  public void laterLinesAndDeeperFilesWin() throws Exception {
    File dir = tmp.newFolder("git");
    Git git = Git.init().setDirectory(dir).call();
    new File(dir, "sub").mkdir();
    // In the root file the later "text" line overrides "-text", so a.txt counts as text and is
    // dirty. sub/.gitattributes is nearer to sub/b.txt and unsets text there, so that file is not
    // reported.
    write(dir, ".gitattributes", "*.txt -text\n*.txt text\n");
    write(dir, "sub/.gitattributes", "*.txt -text\n");
    write(dir, "a.txt", "one\r\n");
    write(dir, "sub/b.txt", "one\r\n");
    git.add().addFilepattern(".").call();
    git.commit().setMessage("crlf committed as such").call();

    assertEquals(Arrays.asList(new File(dir, "a.txt")),
        LineEndingChecker.create(git.getRepository(), new SvnPathEncoder(null), null).findDirty());
  }

  @Test
  public void autocrlfInputWithTheDefaultCheckConvertsOnlyTextFiles() throws Exception {
    File dir = tmp.newFolder("git");
    Git git = Git.init().setDirectory(dir).call();
    write(dir, ".gitattributes", "*.txt text eol=crlf\n");
    write(dir, "a.txt", "one\n");
    write(dir, "b.dat", "one\n");
    git.add().addFilepattern(".").call();
    git.commit().setMessage("lf").call();
    // Set after the commit and saved to the repository's config file, so the checker sees
    // autocrlf=input.
    git.getRepository().getConfig().setString("core", null, "autocrlf", "input");
    git.getRepository().getConfig().save();

    // Only a.txt carries the text attribute; b.dat has none and is expected to be left out even in
    // input mode.
    assertEquals(Arrays.asList(new File(dir, "a.txt")),
        LineEndingChecker.create(git.getRepository(), new SvnPathEncoder(null), RepoCheck.DEFAULT).findDirty());
  }
}
