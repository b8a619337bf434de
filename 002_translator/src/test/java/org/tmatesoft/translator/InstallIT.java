/*
 * Builds a Subversion repository holding trunk, branches, tags and trunk/a.txt, with branch b1 and
 * tag v1 copied from revision 1. It then runs install through CommandLineTest.run to get a Git
 * mirror at .git inside that repository. Tests drive svn and git as external processes and wait
 * for the background daemon by polling logs for up to 60 seconds. Cases cover installed refs and
 * hooks, both translation directions, merges, UTF-8 authors and messages, a refused commit,
 * one-way translation, daemon settings, rebuild, uninstall and cloning from Git. After each test,
 * every daemon whose command line names the current repository is destroyed.
 */
package org.tmatesoft.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * install, the hooks it installs and uninstall, as a user runs them (from the program's jar, which
 * install copies into the repository for the hooks) on repositories made with
 * svnadmin, svn and git.
 */
public class InstallIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File repository;

    /**
     * Matches processes whose command line holds both the daemon class name and this test's
     * repository path, so daemons of other repositories are left alone. A process whose command
     * line can't be read counts as no match.
     */
    private Stream<ProcessHandle> daemons() {
        return ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().map(c -> c.contains(SubGitDaemon.class.getName()) && c.contains(repository.getPath())).orElse(false));
    }

    @After
    public void stopDaemons() {
        // destroy asks each process to end normally rather than forcibly.
        daemons().forEach(ProcessHandle::destroy);
    }

    private static String exec(File dir, String... command) throws Exception {
        // stderr is merged into stdout, so the output shown by a failed assertion holds both.
        final Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        try (InputStream in = process.getInputStream()) {
            final String output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The output is read to its end before waitFor. Any non-zero exit fails the test, with
            // the tool's output as the message.
            assertEquals(output, 0, process.waitFor());
            return output;
        }
    }

    private String url() {
        return "file://" + repository.getAbsolutePath();
    }

    private void create() throws Exception {
        repository = tmp.newFolder("svn");
        exec(null, "svnadmin", "create", repository.getPath());
        final File file = tmp.newFile();
        Files.write(file.toPath(), "one\n".getBytes(StandardCharsets.UTF_8));
        // Revision 1 holds trunk, branches and tags, plus trunk/a.txt containing "one", all in one
        // commit.
        exec(null, "svnmucc", "-m", "layout", "-U", url(), "mkdir", "trunk", "mkdir", "branches", "mkdir", "tags", "put", file.getPath(), "trunk/a.txt");
        // Revision 2 copies trunk@1 to branches/b1 and tags/v1. installsTheMirrorAndTheHooks
        // expects them as refs/heads/b1 and refs/tags/v1.
        exec(null, "svnmucc", "-m", "copies", "-U", url(), "cp", "1", "trunk", "branches/b1", "cp", "1", "trunk", "tags/v1");
    }

    private File install() throws Exception {
        create();
        final CommandLineTest.Result result = CommandLineTest.run(null, "install", repository.getPath());
        // Both streams serve as the message, since install failures may be reported on either.
        assertEquals(result.out + result.err, 0, result.exitCode);
        assertTrue(result.out, result.out.contains("INSTALLATION SUCCESSFUL"));
        return new File(repository, ".git");
    }

    /**
     * Commits b.txt ("second") in a checkout of trunk, which starts the daemon from the Subversion hook.
     */
    private File commitSecond() throws Exception {
        final File wc = new File(tmp.getRoot(), "wc");
        // The checkout goes to a fixed name under the temporary root, so a test may call this only
        // once.
        exec(null, "svn", "checkout", "-q", url() + "/trunk", wc.getPath());
        Files.write(new File(wc, "b.txt").toPath(), "two\n".getBytes(StandardCharsets.UTF_8));
        exec(wc, "svn", "add", "-q", "b.txt");
        exec(wc, "svn", "commit", "-q", "-m", "second");
        return wc;
    }

    private static String git(File gitDir, String... args) throws Exception {
        final List<String> command = new ArrayList<String>(Arrays.asList("git", "--git-dir=" + gitDir.getPath()));
        command.addAll(Arrays.asList(args));
        // trim drops the trailing newline, so single-line outputs compare as plain strings.
        return exec(null, command.toArray(new String[0])).trim();
    }

    @Test
    public void installsTheMirrorAndTheHooks() throws Exception {
        final File gitDir = install();
        final String refs = git(gitDir, "for-each-ref", "--format=%(refname)");
        // trunk becomes master, while b1 and v1 from revision 2 become a branch and a tag.
        assertTrue(refs, refs.contains("refs/heads/master") && refs.contains("refs/heads/b1") && refs.contains("refs/tags/v1"));
        assertEquals("one", git(gitDir, "show", "master:a.txt"));
        for (File hook : new File[] {new File(repository, "hooks/pre-commit"), new File(repository, "hooks/post-commit"),
                new File(gitDir, "hooks/pre-receive"), new File(gitDir, "hooks/post-receive")}) {
            // Each of the four hooks, two in Subversion and two in Git, must exist and be
            // executable.
            assertTrue(hook.getPath(), hook.canExecute());
        }
    }

    @Test
    public void subversionCommitsReachGitAndGitPushesReachSubversion() throws Exception {
        final File gitDir = install();
        final File wc = commitSecond();
        Files.write(new File(wc, "b.txt").toPath(), "three\n".getBytes(StandardCharsets.UTF_8));
        exec(wc, "svn", "commit", "-q", "-m", "third");
        awaitGit(gitDir, "third");
        // Subjects come newest first: the two trunk commits, then "layout" from revision 1. The
        // copies of revision 2 add no commit to master.
        assertEquals("third\nsecond\nlayout", git(gitDir, "log", "--format=%s", "master"));
        assertEquals("three", git(gitDir, "show", "master:b.txt"));

        final File clone = new File(tmp.getRoot(), "clone");
        exec(null, "git", "clone", "-q", gitDir.getPath(), clone.getPath());
        Files.write(new File(clone, "c.txt").toPath(), "pushed\n".getBytes(StandardCharsets.UTF_8));
        exec(clone, "git", "add", "c.txt");
        exec(clone, "git", "-c", "user.name=tester", "-c", "user.email=tester@localhost", "commit", "-q", "-m", "from git");
        // Run by hand rather than through exec, because this push is expected to fail with exit
        // code 1 and a REJECTED message naming refs/svn/x.
        final Process refused = new ProcessBuilder("git", "push", "origin", "master:refs/svn/x").directory(clone).redirectErrorStream(true).start();
        final String refusal = new String(refused.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(refusal, 1, refused.waitFor());
        assertTrue(refusal, refusal.contains("REJECTED") && refusal.contains("refs/svn/x"));
        exec(clone, "git", "push", "-q", "origin", "master");
        // git push returns before the daemon has committed to Subversion, so this polls for the
        // message.
        awaitSvn("from git");
        assertEquals("pushed", exec(null, "svn", "cat", url() + "/trunk/c.txt").trim());
        // A new Git branch b2 is expected to appear as branches/b2 in Subversion.
        exec(clone, "git", "checkout", "-q", "-b", "b2");
        Files.write(new File(clone, "e.txt").toPath(), "branch\n".getBytes(StandardCharsets.UTF_8));
        exec(clone, "git", "add", "e.txt");
        exec(clone, "git", "-c", "user.name=tester", "-c", "user.email=tester@localhost", "commit", "-q", "-m", "on b2");
        exec(clone, "git", "push", "-q", "origin", "b2");
        awaitSvn("on b2");
        assertEquals("branch", exec(null, "svn", "cat", url() + "/branches/b2/e.txt").trim());

        // The update brings the working copy past the revisions the pushes made. The commit that
        // follows checks that the Subversion-to-Git direction still works after Git pushes.
        exec(wc, "svn", "update", "-q");
        Files.write(new File(wc, "d.txt").toPath(), "four\n".getBytes(StandardCharsets.UTF_8));
        exec(wc, "svn", "add", "-q", "d.txt");
        exec(wc, "svn", "commit", "-q", "-m", "after push");
        awaitGit(gitDir, "after push");
    }

    @Test
    public void aMergePushedWithTheBranchItMergesLeavesThatBranchAlone() throws Exception {
        final File clone = new File(tmp.getRoot(), "clone");
        exec(null, "git", "clone", "-q", install().getPath(), clone.getPath());
        exec(clone, "git", "checkout", "-q", "-b", "feat");
        Files.write(new File(clone, "f.txt").toPath(), "feat\n".getBytes(StandardCharsets.UTF_8));
        exec(clone, "git", "add", "f.txt");
        exec(clone, "git", "-c", "user.name=tester", "-c", "user.email=tester@localhost", "commit", "-q", "-m", "feat");
        exec(clone, "git", "checkout", "-q", "master");
        Files.write(new File(clone, "m.txt").toPath(), "main\n".getBytes(StandardCharsets.UTF_8));
        exec(clone, "git", "add", "m.txt");
        exec(clone, "git", "-c", "user.name=tester", "-c", "user.email=tester@localhost", "commit", "-q", "-m", "main side");
        // Merges feat into master, which has its own "main side" commit, as a merge commit with
        // the message "merge feat".
        exec(clone, "git", "-c", "user.name=tester", "-c", "user.email=tester@localhost", "merge", "-q", "--no-ff", "feat", "-m", "merge feat");
        // master and feat go in a single push, so the merged branch and the merge reach the daemon
        // together.
        exec(clone, "git", "push", "-q", "origin", "master", "feat");
        awaitSvn("merge feat");

        final String log = exec(null, "svn", "log", "-v", url());
        // feat must be neither created as a branch nor deleted as a side effect of translating the
        // merge.
        assertFalse(log, log.contains("D /branches/feat") || log.contains("Created branch /branches/feat"));
        final String feat = exec(null, "svn", "log", "-q", "-l", "1", url() + "/branches/feat").split("\n")[1].split(" ")[0];
        // trunk's mergeinfo must name exactly feat's branch at that revision.
        assertEquals("/branches/feat:" + feat.substring(1), exec(null, "svn", "propget", "svn:mergeinfo", url() + "/trunk").trim());
    }

    @Test
    public void aPushReachesSubversionInUtf8ThroughADaemonThatASubversionHookStarted() throws Exception {
        final File gitDir = install();
        commitSecond();
        // The commit has been translated before the clone is made, so the clone holds it and the
        // daemon started by the Subversion hook is running.
        awaitGit(gitDir, "second");

        final File clone = new File(tmp.getRoot(), "clone");
        exec(null, "git", "clone", "-q", gitDir.getPath(), clone.getPath());
        // Author and message contain non-ASCII characters, including one outside Latin-1 in the
        // message.
        final String author = "J\u00f6rg \u00dc";
        final String message = "\u00c4nderung \u2713 utf8";
        // in files, so that no locale of this test's comes between
        Files.write(new File(clone, ".git/config").toPath(), ("[user]\n\tname = " + author + "\n\temail = j@localhost\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // The message is committed with -F from a UTF-8 file for the same reason as the config
        // above.
        final File messageFile = tmp.newFile();
        Files.write(messageFile.toPath(), message.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(clone, "c.txt").toPath(), "pushed\n".getBytes(StandardCharsets.UTF_8));
        exec(clone, "git", "add", "c.txt");
        exec(clone, "git", "commit", "-q", "-F", messageFile.getPath());
        exec(clone, "git", "push", "-q", "origin", "master");
        // The wait matches only the ASCII word utf8, so it can end even if the other characters
        // came through wrong; the assertion below then catches that.
        awaitSvn("utf8");
        final String log = exec(null, "svn", "log", "--xml", "-l", "1", url());
        // exec decodes the XML log as UTF-8, so author and message must arrive in Subversion
        // unchanged.
        assertTrue(log, log.contains("<author>" + author + "</author>") && log.contains("<msg>" + message));
    }

    @Test
    public void commitIsRefusedWithTheDaemonsMessage() throws Exception {
        install();
        final File wc = tmp.newFolder("wc");
        exec(null, "svn", "checkout", "-q", url() + "/trunk", wc.getPath());
        Files.write(new File(wc, "b.txt").toPath(), "two\n".getBytes(StandardCharsets.UTF_8));
        exec(wc, "svn", "add", "-q", "b.txt");
        // an immutable revision shard is not writable even for root, so the daemon refuses the transaction
        final File shard = new File(repository, "db/revs/0");
        // The test is skipped when chattr can't set the immutable flag.
        Assume.assumeTrue(new ProcessBuilder("chattr", "+i", shard.getPath()).start().waitFor() == 0);
        try {
            final Process commit = new ProcessBuilder("svn", "commit", "-m", "refused").directory(wc).redirectErrorStream(true).start();
            final String output = new String(commit.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(output, 1, commit.waitFor());
            assertTrue(output, output.contains("Not enough permissions") && output.contains(shard.getPath()));
        } finally {
            // The flag is cleared in finally, so the shard is writable again and the temporary
            // folder can be deleted.
            new ProcessBuilder("chattr", "-i", shard.getPath()).start().waitFor();
        }
        // Youngest is still 2, the revision before the refused commit, so the refusal left no new
        // revision.
        assertEquals("2", exec(null, "svnlook", "youngest", repository.getPath()).trim());
    }

    /**
     * The daemon translates a push after git push returns.
     */
    private void awaitSvn(String message) throws Exception {
        // Returns quietly at the deadline, leaving the assertions that follow to fail.
        final long deadline = System.currentTimeMillis() + 60000;
        // Only the latest revision's log is searched for the message.
        while (!exec(null, "svn", "log", "-l", "1", url()).contains(message) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
    }

    /**
     * The daemon translates a commit once its transaction has ended, after svn commit returns.
     */
    private static void awaitGit(File gitDir, String subject) throws Exception {
        final long deadline = System.currentTimeMillis() + 60000;
        // Compares master's latest subject exactly, not as a substring.
        while (!git(gitDir, "log", "-1", "--format=%s", "master").equals(subject) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // Asserting after the loop makes a timeout fail here rather than later.
        assertEquals(subject, git(gitDir, "log", "-1", "--format=%s", "master"));
    }

    @Test
    public void aSubversionCommitReachesGitWhenThatIsTheOneDirectionTranslated() throws Exception {
        final File gitDir = install();
        // Appends lineMode = svn-to-git to the config written by the first install.
        Files.write(new File(repository, "translator/config").toPath(),
                "[translator]\n\tlineMode = svn-to-git\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // install is run again on the installed repository so that it takes in the changed config.
        final CommandLineTest.Result result = CommandLineTest.run(null, "install", repository.getPath());
        assertEquals(result.out + result.err, 0, result.exitCode);
        commitSecond();
        awaitGit(gitDir, "second");
    }

    @Test
    public void daemonSettingsInTheConfigKeepInstallRebuildAndTheirIdleTimeout() throws Exception {
        final File gitDir = install();
        // Appends an idleTimeout of 3000 to the daemon section of the installed config.
        Files.write(new File(repository, "translator/config").toPath(),
                "[translator \"daemon\"]\n\tidleTimeout = 3000\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // Both a plain install and install --rebuild run over the changed config, and each must
        // exit with 0.
        for (String[] args : new String[][] {{"install", repository.getPath()}, {"install", "--rebuild", repository.getPath()}}) {
            final CommandLineTest.Result result = CommandLineTest.run(null, args);
            assertEquals(result.out + result.err, 0, result.exitCode);
        }
        commitSecond();
        awaitGit(gitDir, "second");
        // The daemon that the commit started is expected to end by itself within 20 seconds, which
        // tests that the idle timeout outlived both runs.
        final long deadline = System.currentTimeMillis() + 20000;
        while (daemons().findAny().isPresent() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertFalse(daemons().findAny().isPresent());
    }

    @Test
    public void theRebuildCommandThatARefusedInstallPrintsRebuildsTheMirror() throws Exception {
        create();
        final File source = new File(tmp.getRoot(), "source");
        exec(null, "git", "init", "-q", source.getPath());
        // An empty commit gives the source a history that has nothing to do with the Subversion
        // repository.
        exec(source, "git", "-c", "user.name=tester", "-c", "user.email=tester@localhost", "commit", "-q", "--allow-empty", "-m", "unrelated");
        final File gitDir = new File(repository, ".git");
        // A bare clone of that unrelated history sits where the mirror belongs, so install meets a
        // Git repository it didn't create.
        exec(null, "git", "clone", "-q", "--bare", source.getPath(), gitDir.getPath());
        final CommandLineTest.Result refused = CommandLineTest.run(null, "install", repository.getPath());
        assertEquals(refused.err, 1, refused.exitCode);
        // The refusal prints "error:", one word, then a suggested command. Group 1 captures that
        // command from "install" onward.
        final Matcher printed = Pattern.compile("error: \\S+ (install .*)").matcher(refused.err);
        assertTrue(refused.err, printed.find());

        // The suggested command is run as printed, split at spaces.
        final CommandLineTest.Result rebuild = CommandLineTest.run(null, printed.group(1).split(" "));
        assertEquals(rebuild.out + rebuild.err, 0, rebuild.exitCode);
        assertTrue(rebuild.out, rebuild.out.contains("Git repository has been rebuilt."));
        assertEquals("one", git(gitDir, "show", "master:a.txt"));
        // The replaced Git directory is kept beside it, under a name starting with .git~.
        assertTrue(Arrays.stream(repository.list()).anyMatch(name -> name.startsWith(".git~")));
    }

    @Test
    public void uninstallRemovesTheHooksAndPurgeTheMirrorRefs() throws Exception {
        final File gitDir = install();
        // A plain uninstall removes the hooks on both sides but keeps refs/svn/map.
        assertEquals(0, CommandLineTest.run(null, "uninstall", repository.getPath()).exitCode);
        assertFalse(new File(repository, "hooks/pre-commit").exists());
        assertFalse(new File(gitDir, "hooks/pre-receive").exists());
        assertTrue(git(gitDir, "for-each-ref", "--format=%(refname)").contains("refs/svn/map"));

        // --purge also removes every ref under refs/svn/.
        assertEquals(0, CommandLineTest.run(null, "uninstall", "--purge", repository.getPath()).exitCode);
        assertFalse(git(gitDir, "for-each-ref", "--format=%(refname)").contains("refs/svn/"));
    }

    @Test
    public void rebuildsTheMirrorAndClonesAGitRepository() throws Exception {
        final File gitDir = install();
        final CommandLineTest.Result rebuild = CommandLineTest.run(null, "install", "--rebuild", repository.getPath());
        assertEquals(rebuild.err, 0, rebuild.exitCode);
        assertTrue(rebuild.out, rebuild.out.contains("Git repository has been rebuilt."));
        assertEquals("one", git(gitDir, "show", "master:a.txt"));
        // Stops this repository's daemons before repository is reassigned. daemons() matches on
        // the current path, so stopDaemons after the test would no longer find them.
        stopDaemons();

        final File source = new File(tmp.getRoot(), "source");
        exec(null, "git", "init", "-q", source.getPath());
        Files.write(new File(source, "x.txt").toPath(), "x\n".getBytes(StandardCharsets.UTF_8));
        exec(source, "git", "add", "x.txt");
        exec(source, "git", "-c", "user.name=tester", "-c", "user.email=tester@localhost", "commit", "-q", "-m", "x");
        Files.write(new File(source, "y.txt").toPath(), "y\n".getBytes(StandardCharsets.UTF_8));
        exec(source, "git", "add", "y.txt");
        exec(source, "git", "-c", "user.name=tester", "-c", "user.email=tester@localhost", "commit", "-q", "-m", "y");
        final File bare = new File(tmp.getRoot(), "source.git");
        exec(null, "git", "clone", "-q", "--bare", source.getPath(), bare.getPath());
        // A new, empty Subversion repository at revision 0 becomes the target of the clone.
        repository = tmp.newFolder("empty");
        exec(null, "svnadmin", "create", repository.getPath());
        // --clone fills the empty Subversion repository from the bare Git repository.
        final CommandLineTest.Result clone = CommandLineTest.run(null, "install", "--clone", bare.getPath(), repository.getPath());
        assertEquals(clone.err, 0, clone.exitCode);
        final String log = exec(null, "svn", "log", url());
        // The two Git commits must both appear, with r2 authored by tester and both messages in
        // the log.
        assertTrue(log, log.contains("r2 | tester") && log.contains("\ny\n") && log.contains("\nx\n"));
        assertEquals("y", exec(null, "svn", "cat", url() + "/trunk/y.txt").trim());
    }
}
