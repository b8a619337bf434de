/*
 * Tests the Subversion submodule commands (status, config, update, reconfigure, init) against real
 * repositories made with svnadmin and svnmucc. It also holds the static commit and run helpers
 * that FetchTest and DetachedFetchTest use. checkout builds a main project whose trunk holds a
 * .gitsvnextmodules file naming lib, fetches it into a Git work tree and checks out master. Tests
 * then move lib through statuses such as NOT_INITIALIZED, NO_HEAD, URL_MISMATCH and OK by running
 * commands, reading status after each step. status builds a new SvnSubmoduleStatus on every call,
 * so each reading reflects the repository at that moment.
 */
package app.rebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.svn.remote.GitClient;
import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteConfig;
import app.svn.remote.BranchLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SubmoduleTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A new Subversion repository with the standard layout; its URL. */
  private String svn(String name) throws Exception {
    // The name becomes a folder under tmp, and TemporaryFolder.newFolder throws if it already
    // exists, so each name is used at most once per test.
    File dir = tmp.newFolder(name);
    run(null, "svnadmin", "create", dir.getPath());
    String url = RemoteUrl.fromFile(dir).toString();
    // The layout is r1, so a repository's first put after svn() is r2.
    commit(tmp, url, "mkdir trunk", "mkdir branches", "mkdir tags");
    return url;
  }

  /** Commits one revision with svnmucc; "put PATH TEXT" puts a file of that text, made in the temporary folder. */
  static void commit(TemporaryFolder tmp, String url, String... actions) throws Exception {
    // All actions of one call go into a single svnmucc command, so they make a single revision
    // with message "r".
    List<String> command = new ArrayList<String>(Arrays.asList("svnmucc", "-m", "r", "-U", url));
    for (String action : actions) {
      // For "put", the limit of 3 keeps the text whole, spaces and newlines included; for example
      // "put trunk/a.txt one two" gives ["put", "trunk/a.txt", "one two"]. Other actions split on
      // every space.
      String[] words = action.split(" ", action.startsWith("put") ? 3 : 0);
      if (words[0].equals("put")) {
        File file = tmp.newFile();
        Files.write(file.toPath(), words[2].getBytes(StandardCharsets.UTF_8));
        // svnmucc's put takes the source file first and the target path second, so the words are
        // reordered around the temporary file.
        words = new String[] {"put", file.getPath(), words[1]};
      }
      command.addAll(Arrays.asList(words));
    }
    run(null, command.toArray(new String[0]));
  }

  static void run(File dir, String... command) throws Exception {
    // A null directory runs the command in the current working directory; any nonzero exit fails
    // the test, and the tool's output goes to the test's output.
    assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
  }

  /**
   * The .gitsvnextmodules entry for lib at path lib, at the given revision, with refspecs matching
   * the default layout.
   */
  private static String modules(String url, long revision) {
    return "[submodule \"lib\"]\n\tpath = lib\n\turl = " + url + "\n\trevision = " + revision + "\n\tbranch = trunk\n"
        + "\tfetch = trunk:refs/remotes/svn/trunk\n\tbranches = branches/*:refs/remotes/svn/branches/*\n"
        + "\ttags = tags/*:refs/remote-tags/svn/tags/*\n\tremote = svn\n\ttype = dir\n";
  }

  private List<SubmoduleStatusEntry> status(GitConfigSource repo) {
    SvnSubmoduleStatus status = new SvnSubmoduleStatus(repo);
    status.setCheckStatus(true);
    status.end(FetchReporter.NONE);
    return status.getResult().getActiveList();
  }

  /**
   * A Git work tree of the main project, fetched and checked out, whose .gitsvnextmodules names lib at a revision,
   * and whose trunk has the svn:externals given (or none).
   */
  private GitConfigSource checkout(String lib, long revision, String externals) throws Exception {
    String main = svn("main");
    // The modules text contains newlines and tabs, and put's limit-3 split keeps it as one file;
    // this is main's r2.
    commit(tmp, main, "put trunk/.gitsvnextmodules " + modules(lib, revision));
    if (externals != null) {
      // The externals property is set in its own svnmucc run, so it becomes main's r3.
      run(null, "svnmucc", "-m", "r", "-U", main, "propset", "svn:externals", externals, "trunk");
    }
    File work = tmp.newFolder("work");
    GitConfigSource repo = GitConfigSource.open(work, ConfigKeys.DEFAULT, RepoCheck.DEFAULT);
    repo.createRepository(RemoteConfig.create(RemoteUrl.of(main), ScmType.SVN, BranchLayout.DEFAULT, false), false, true,
        null, SvnOptions.DEFAULT);
    new TimeoutConfigurator(repo, ScmType.SVN, null).execute(FetchReporter.NONE);
    // master is made from fetched trunk so the work tree holds .gitsvnextmodules.
    run(work, "git", "checkout", "-q", "-b", "master", "refs/remotes/svn/trunk");
    return repo;
  }

  /** Sets lib's repository up and fetches it, as the program does for a new submodule. */
  private void configure(GitConfigSource repo, String lib) {
    // The submodule's repository lives at lib inside the main work tree, matching the path in the
    // modules entry.
    GitConfigSource sub = repo.withDirectory(new File(repo.getGitDir().getRootDirectory(), "lib"));
    new SubmoduleConfigCommand(sub, RemoteUrl.of(lib), BranchLayout.DEFAULT, ScmType.SVN, null, SvnOptions.DEFAULT)
        .end(FetchReporter.NONE);
  }

  @Test
  public void missingSubmoduleIsSetUpThenUpdatedToItsRevision() throws Exception {
    // lib's r2 sets a.txt to "one" and r3 to "two". The entry names revision 2 by the relative URL
    // "../lib", so status must resolve it to lib's absolute URL, and update must check out "one",
    // not the latest text.
    String lib = svn("lib");
    commit(tmp, lib, "put trunk/a.txt one");
    commit(tmp, lib, "put trunk/a.txt two");
    GitConfigSource repo = checkout("../lib", 2, null);
    SubmoduleStatusEntry missing = status(repo).get(0);
    assertEquals(BranchStatus.NOT_INITIALIZED, missing.getStatus());
    assertEquals(RemoteUrl.of(lib), missing.getRemoteUrl());

    configure(repo, lib);
    // After configure the repository exists but nothing is checked out, hence NO_HEAD.
    assertEquals(BranchStatus.NO_HEAD, status(repo).get(0).getStatus());

    assertTrue(update(repo, false));
    assertEquals(BranchStatus.OK, status(repo).get(0).getStatus());
    File work = repo.getGitDir().getRootDirectory();
    assertEquals("one", new String(Files.readAllBytes(new File(work, "lib/a.txt").toPath()), StandardCharsets.UTF_8));
  }

  /** Updates every submodule, checking the commits out; whether any changed. */
  private boolean update(GitConfigSource repo, boolean init) {
    SubmoduleUpdateCommand update = new SubmoduleUpdateCommand(repo, new GitClient("git"), ConfigResolver.DEFAULT, true, false);
    update.setAllowInit(init);
    update.end(FetchReporter.NONE);
    return update.isChanged();
  }

  @Test
  public void reconfiguredUrlIsSetUpAgainByInitThenCheckedOutDetached() throws Exception {
    String lib = svn("lib");
    commit(tmp, lib, "put trunk/a.txt one");
    commit(tmp, lib, "put trunk/b.txt two");
    // Revision 3 is lib's latest here: r2 adds a.txt and r3 adds b.txt.
    GitConfigSource repo = checkout(lib, 3, null);
    configure(repo, lib);
    File work = repo.getGitDir().getRootDirectory();
    // Checking trunk out by hand is enough for status to report OK without an update.
    run(new File(work, "lib"), "git", "checkout", "-q", "refs/remotes/svn/trunk");
    assertEquals(BranchStatus.OK, status(repo).get(0).getStatus());

    // hotcopy copies the repository, UUID and revisions included, to another path, so only the URL
    // differs.
    run(null, "svnadmin", "hotcopy", new File(tmp.getRoot(), "lib").getPath(), new File(tmp.getRoot(), "moved").getPath());
    String moved = RemoteUrl.fromFile(new File(tmp.getRoot(), "moved")).toString();
    SubmoduleUpdater reconfigure = new SubmoduleUpdater(repo);
    reconfigure.setPath("lib");
    reconfigure.setNewUrl(moved);
    reconfigure.setNewName("moved");
    // The entry now has the new name and URL, but lib's own remote still has the old URL, hence
    // URL_MISMATCH.
    reconfigure.end(FetchReporter.NONE);
    assertEquals("moved", status(repo).get(0).getEntry().getName());
    assertEquals(moved, status(repo).get(0).getEntry().getUrl());
    assertEquals(BranchStatus.URL_MISMATCH, status(repo).get(0).getStatus());

    SubmoduleInitTask init = new SubmoduleInitTask(repo);
    init.setSubmodulePath("lib");
    init.end(FetchReporter.NONE);
    // init moves the old lib aside to lib~, whose a.txt is still there, and sets up a new lib on
    // the moved URL with no HEAD yet.
    assertTrue(new File(work, "lib~/a.txt").isFile());
    GitConfigSource sub = repo.withDirectory(new File(work, "lib"));
    assertEquals(moved, sub.getRemoteRegistry().getRemote(ScmType.SVN).getUrl().toString());
    assertEquals(BranchStatus.NO_HEAD, status(repo).get(0).getStatus());

    // With init allowed, update checks out revision 3, so both files appear.
    update(repo, true);
    assertEquals(BranchStatus.OK, status(repo).get(0).getStatus());
    assertTrue(new File(work, "lib/a.txt").isFile() && new File(work, "lib/b.txt").isFile());
  }

  @Test
  public void addsAFetchedRepositoryWithItsUrlRelativeToTheProject() throws Exception {
    String lib = svn("lib");
    commit(tmp, lib, "put trunk/a.txt one");
    GitConfigSource repo = checkout(lib, 2, null);
    // A second repository inside the work tree, fetched from lib and then checked out, so it has a
    // HEAD commit to add.
    File other = new File(repo.getGitDir().getRootDirectory(), "other");
    new SubmoduleConfigCommand(repo.withDirectory(other), RemoteUrl.of(lib), BranchLayout.DEFAULT, ScmType.SVN, null,
        SvnOptions.DEFAULT).end(FetchReporter.NONE);
    run(other, "git", "checkout", "-q", "refs/remotes/svn/trunk");
    // a second svn remote: the settings come from the one that HEAD's commit was fetched from
    run(other, "git", "config", "svn-remote.extra.url", lib);
    run(other, "git", "config", "svn-remote.extra.fetch", "other:refs/remotes/extra/other");
    SubmoduleUpdater add = new SubmoduleUpdater(repo);
    add.setRecursive(true);
    add.setNewName("other");
    // Given the name "other", the added entry's URL is asserted as "../lib": lib's URL relative to
    // the main project's URL, since both repositories sit side by side in tmp.
    add.setNewUrl("other");
    add.end(FetchReporter.NONE);

    // The new entry is listed second, after lib.
    SubmoduleStatusEntry added = status(repo).get(1);
    assertEquals("other", added.getEntry().getPath());
    assertEquals("../lib", added.getEntry().getUrl());
    assertEquals(BranchStatus.OK, added.getStatus());
  }

  @Test
  public void updateAddsTheSvnExternalsAsSubmodules() throws Exception {
    String lib = svn("lib");
    commit(tmp, lib, "put trunk/a.txt one");
    // Two externals: lib's trunk at 2 as ext, and "^/trunk" at revision 1 as self.
    GitConfigSource repo = checkout(lib, 2, lib + "/trunk@2 ext\n-r 1 ^/trunk self");

    // update is expected to report no change, yet status afterwards lists ext as a new entry that
    // is not initialized.
    assertTrue(!update(repo, false));
    SubmoduleStatusEntry ext = status(repo).get(0);
    assertEquals("ext", ext.getEntry().getPath());
    assertEquals(lib, ext.getEntry().getUrl());
    assertEquals(2, ext.getEntry().getRevision());
    assertEquals(BranchStatus.NOT_INITIALIZED, ext.getStatus());
    assertEquals("lib", status(repo).get(1).getEntry().getPath());
    assertEquals("self", status(repo).get(2).getEntry().getPath());
  }

  @Test
  public void renamedExternalKeepsItsOneEntryAndFollowsTheExternalsRevision() throws Exception {
    String lib = svn("lib");
    commit(tmp, lib, "put trunk/a.txt one");
    commit(tmp, lib, "put trunk/a.txt two");
    // The module names lib at 3, while the external pins ext at trunk@2, where a.txt is "one".
    GitConfigSource repo = checkout(lib, 3, lib + "/trunk@2 ext");
    update(repo, false);
    File ext = new File(repo.getGitDir().getRootDirectory(), "ext");
    new SubmoduleConfigCommand(repo.withDirectory(ext), RemoteUrl.of(lib), BranchLayout.DEFAULT, ScmType.SVN, null,
        SvnOptions.DEFAULT).end(FetchReporter.NONE);
    update(repo, false);
    SubmoduleUpdater rename = new SubmoduleUpdater(repo);
    rename.setPath("ext");
    rename.setNewName("extn");
    rename.end(FetchReporter.NONE);

    update(repo, false);
    List<SubmoduleStatusEntry> entries = status(repo);
    // Still two entries: the renamed ext keeps its path under its new name, and no second ext
    // entry is added from the externals. Its checkout follows the externals revision, so a.txt
    // reads "one".
    assertEquals(2, entries.size());
    assertEquals("ext", entries.get(0).getEntry().getPath());
    assertEquals("extn", entries.get(0).getEntry().getName());
    assertEquals(BranchStatus.OK, entries.get(0).getStatus());
    assertEquals("one", new String(Files.readAllBytes(new File(ext, "a.txt").toPath()), StandardCharsets.UTF_8));
  }
}
