/*
 * Creates Subversion repositories with svnadmin, shapes each one with a single svnmucc commit,
 * runs configure through CommandLineTest.run, and parses the written translator/config with JGit's
 * Config. The cases cover a standard trunk/branches/tags layout, a repository holding several
 * projects, one with no layout at all, and three refusals: a directory that isn't a repository, a
 * minimal revision past head, and a second configure. The past-head case also checks that a
 * refusal leaves no translator directory behind.
 */
package org.tmatesoft.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;

import org.eclipse.jgit.lib.Config;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * configure as a user runs it, on repositories made with svnadmin.
 */
public class ConfigureTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * With no actions the repository stays at revision 0. Otherwise all actions go into one
     * commit, revision 1, with the message "layout".
     */
    private File createRepository(String... svnmuccActions) throws Exception {
        final File repository = tmp.newFolder();
        exec("svnadmin", "create", repository.getPath());
        if (svnmuccActions.length > 0) {
            // Five fixed words come first (svnmucc, -m, layout, -U and the URL), then the actions.
            // For example, three mkdir pairs give an 11-element command.
            final String[] command = new String[svnmuccActions.length + 5];
            System.arraycopy(new String[] {"svnmucc", "-m", "layout", "-U", repository.toURI().toString().replace("file:/", "file:///")}, 0, command, 0, 5);
            System.arraycopy(svnmuccActions, 0, command, 5, svnmuccActions.length);
            exec(command);
        }
        return repository;
    }

    private static void exec(String... command) throws Exception {
        // inheritIO sends the tool's output to the test console. A non-zero exit fails the test at
        // this point.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static Config readConfig(File repository) throws Exception {
        final Config config = new Config();
        config.fromText(new String(Files.readAllBytes(new File(repository, "translator/config").toPath()), StandardCharsets.UTF_8));
        return config;
    }

    @Test
    public void configuresStandardLayout() throws Exception {
        final File repository = createRepository("mkdir", "trunk", "mkdir", "branches", "mkdir", "tags");
        final CommandLineTest.Result result = CommandLineTest.run(null, "configure", repository.getPath());
        assertEquals(result.err, 0, result.exitCode);
        assertTrue(result.out, result.out.contains("CONFIGURATION SUCCESSFUL"));

        final Config config = readConfig(repository);
        // A single-project repository gets exactly one subsection, named default.
        assertEquals("[default]", config.getSubsections("translator").toString());
        assertEquals("trunk", config.getString("translator", "default", "trunk"));
        assertEquals("branches/*:refs/heads/*", config.getString("translator", "default", "branches"));
        assertEquals("shelves/*:refs/shelves/*", config.getString("translator", "default", "shelves"));
        assertEquals("tags/*:refs/tags/*", config.getString("translator", "default", "tags"));
        assertEquals(".git", config.getString("translator", "default", "repository"));
        assertEquals("UTF-8", config.getString("translator", "default", "pathEncoding"));
        // Only the ref side after the colon is checked; the text before it is not asserted.
        assertTrue(config.getString("translator", "default", "defaultRef").endsWith(":refs/heads/master"));
        assertTrue(new File(repository, "translator/authors.txt").isFile());
    }

    @Test
    public void findsEveryProjectAndDefaultsToTrunk() throws Exception {
        // Project a has trunk and branches, and b has only trunk. Each top-level project directory
        // is expected to become a subsection of its own.
        final File projects = createRepository("mkdir", "a", "mkdir", "a/trunk", "mkdir", "a/branches", "mkdir", "b", "mkdir", "b/trunk");
        assertEquals(0, CommandLineTest.run(null, "configure", projects.getPath()).exitCode);
        final Config config = readConfig(projects);
        // TreeSet sorts the names, so the check doesn't depend on the order Config returns them
        // in.
        assertEquals("[a, b]", new TreeSet<String>(config.getSubsections("translator")).toString());
        assertEquals("a/trunk", config.getString("translator", "a", "trunk"));
        // With several projects, each one gets its own mirror under git/, instead of the .git used
        // for the single default project.
        assertEquals("git/b.git", config.getString("translator", "b", "repository"));

        // A repository with no trunk directory is still configured with trunk as its default.
        final File plain = createRepository("mkdir", "src");
        assertEquals(0, CommandLineTest.run(null, "configure", plain.getPath()).exitCode);
        assertEquals("trunk", readConfig(plain).getString("translator", "default", "trunk"));
    }

    @Test
    public void refusesWhatItCannotConfigureAndRollsBack() throws Exception {
        // A freshly made empty folder is not a repository.
        final CommandLineTest.Result notRepository = CommandLineTest.run(null, "configure", tmp.newFolder().getPath());
        assertEquals(1, notRepository.exitCode);
        assertTrue(notRepository.err, notRepository.err.contains("is not a Subversion repository"));

        final File repository = createRepository("mkdir", "trunk");
        // createRepository leaves this repository at revision 1, so a minimal revision of 5 is
        // past its head.
        final CommandLineTest.Result pastHead = CommandLineTest.run(null, "configure", "--minimal-revision", "5", repository.getPath());
        assertEquals(1, pastHead.exitCode);
        assertTrue(pastHead.err, pastHead.err.contains("exceeds the latest repository revision"));
        // The refused run must leave no translator directory behind.
        assertFalse(new File(repository, "translator").exists());

        // A successful configure followed by a second one on the same repository must be refused.
        assertEquals(0, CommandLineTest.run(null, "configure", repository.getPath()).exitCode);
        final CommandLineTest.Result again = CommandLineTest.run(null, "configure", repository.getPath());
        assertEquals(1, again.exitCode);
        assertTrue(again.err, again.err.contains("is already configured"));
    }
}
