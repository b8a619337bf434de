/*
 * Creates a Subversion repository and a bare Git repository in a temporary folder, installs hook
 * scripts into both through HookInstaller, and checks the scripts' text, executable bit and
 * removal. A user's own hook found under a hook name is moved to a name with the user- prefix on
 * install and put back on removal. The tests cover the Linux scripts and, for Subversion, a
 * Windows reinstall. Each test gets fresh repositories from the @Before method.
 */
package org.tmatesoft.translator.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.SubGitHook;
import org.tmatesoft.translator.commands.HookFileCollector;
import org.tmatesoft.translator.util.Platform;
import org.tmatesoft.translator.util.UserHookException;

/**
 * Installs and removes the hook scripts of a Subversion repository and a bare Git repository.
 */
public class HookInstallerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File svn;
    private File git;
    private File jar;

    @Before
    public void createRepositories() throws Exception {
        svn = new File(temp.getRoot(), "svn");
        git = new File(temp.getRoot(), "git.git");
        run("svnadmin", "create", svn.getPath());
        run("git", "init", "-q", "--bare", git.getPath());
        // An empty jar under svn/lib is enough, because the tests only check that the hook scripts
        // name it on their class path.
        jar = new File(svn, "lib/program.jar");
        jar.getParentFile().mkdirs();
        Files.write(jar.toPath(), new byte[0]);
    }

    private static void run(String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A hook passes when it is an executable file whose text contains "-cp <class path>
     * <SubGitHook class name> <command>". On failure, the hook's whole text becomes the assert
     * message.
     */
    private void assertHook(File hook, String command, String classPath) throws Exception {
        assertTrue(hook + " is executable", hook.isFile() && hook.canExecute());
        assertTrue(read(hook), read(hook).contains("-cp " + classPath + " " + SubGitHook.class.getName() + " " + command));
    }

    @Test
    public void hooksAreInstalledAndRemovedKeepingTheUsersHook() throws Exception {
        final File userHook = new File(git, "hooks/pre-receive");
        Files.write(userHook.toPath(), "#!/bin/sh\nexit 0\n".getBytes(StandardCharsets.UTF_8));
        final HookInstaller svnHooks = HookInstaller.createForSvn(svn, Platform.LINUX);
        final HookInstaller gitHooks = HookInstaller.createForGit(svn, git, Platform.LINUX);

        // The Subversion hooks get the lib folder through HookFileCollector.create with false, and
        // the Git hooks through collect with true. The asserts below show the outcomes: a path
        // relative to the script's own folder for Subversion, and the jar's absolute path for Git.
        svnHooks.installSvnHooks(HookFileCollector.create(svn, "lib"), Collections.emptyList(), false);
        gitHooks.installGitHooks(HookFileCollector.collect(svn, Arrays.asList("lib")), Collections.emptyList(), true);

        assertHook(new File(svn, "hooks/pre-commit"), "pre-commit \"$@\"", "\"$SCRIPT_DIR/../lib/program.jar\"");
        assertTrue(new File(svn, "hooks/post-commit").canExecute());
        // The user's pre-receive is replaced by the generated hook, which sets umask 0002. Its old
        // text is kept unchanged as user-pre-receive.
        assertHook(userHook, "pre-receive", "\"" + jar.getAbsolutePath() + "\"");
        assertHook(new File(git, "hooks/post-receive"), "post-receive", "\"" + jar.getAbsolutePath() + "\"");
        assertTrue(read(userHook).contains("umask 0002"));
        assertEquals("#!/bin/sh\nexit 0\n", read(new File(git, "hooks/user-pre-receive")));

        svnHooks.removeSvnHooks();
        gitHooks.removeGitHooks();

        // Removal deletes the generated hooks but leaves the .tmpl template that svnadmin created.
        // The user's pre-receive gets its own text back.
        assertFalse(new File(svn, "hooks/pre-commit").exists() || new File(svn, "hooks/post-commit").exists());
        assertTrue(new File(svn, "hooks/pre-commit.tmpl").isFile());
        assertFalse(new File(git, "hooks/post-receive").exists());
        assertEquals("#!/bin/sh\nexit 0\n", read(userHook));
    }

    @Test
    public void aTakenUserHookNameStopsTheInstallation() throws Exception {
        // Both the hook name and its user- name are taken, so there is nowhere to move the user's
        // pre-commit and install must throw UserHookException. The fail() call catches an install
        // that returns normally.
        Files.write(new File(svn, "hooks/pre-commit").toPath(), "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(svn, "hooks/user-pre-commit").toPath(), "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
        try {
            HookInstaller.createForSvn(svn, Platform.LINUX).installSvnHooks(HookFileCollector.create(svn, "lib"), Collections.emptyList(), false);
            fail();
        } catch (UserHookException expected) {
        }
    }

    @Test
    public void aReinstallOnWindowsKeepsAUserHookBesideTheGeneratedOne() throws Exception {
        final HookInstaller svnHooks = HookInstaller.createForSvn(svn, Platform.WINDOWS);
        svnHooks.installSvnHooks(HookFileCollector.create(svn, "lib"), Collections.emptyList(), false);
        Files.write(new File(svn, "hooks/pre-commit.exe").toPath(), "user".getBytes(StandardCharsets.UTF_8));

        svnHooks.installSvnHooks(HookFileCollector.create(svn, "lib"), Collections.emptyList(), false);

        assertEquals("user", read(new File(svn, "hooks/user-pre-commit.exe")));
        assertTrue(svnHooks.isManagedHook(new File(svn, "hooks/pre-commit.bat")));
    }
}
