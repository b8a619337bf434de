/*
 * Sets up a Git origin with one empty commit, a feature branch and a v1 tag, then clones it into a
 * working copy that adds a local branch. RefSyncer is pointed at that clone, with an empty bare
 * repository as the target. The asserts show the clone's remote branches and tags copied as heads
 * and tags, with the clone's own local branch left out. A second run is refused because the target
 * is no longer empty.
 */
package org.tmatesoft.translator.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * install --clone starts the mirror from the branches and tags of an existing Git repository.
 */
public class RefSyncerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void copiesTheCloneSourcesRemoteBranchesAndTagsIntoAnEmptyRepository() throws Exception {
        File origin = temp.newFolder("origin");
        run(origin, "git", "init", "-q");
        // user.name and user.email are passed with -c so the commit works without any global Git
        // identity.
        run(origin, "git", "-c", "user.name=A", "-c", "user.email=a@example.com", "commit", "-q", "--allow-empty", "-m", "one");
        run(origin, "git", "branch", "feature");
        run(origin, "git", "tag", "v1");
        File work = temp.newFolder("work");
        run(work, "git", "clone", "-q", origin.getPath(), ".");
        run(work, "git", "branch", "local");
        File target = temp.newFolder("target.git");
        run(target, "git", "init", "-q", "--bare");

        RefSyncer syncer = new RefSyncer();
        syncer.setSource(work);
        syncer.setTargetDir(target);
        syncer.run();

        Repository git = new FileRepositoryBuilder().setGitDir(target).build();
        Repository source = new FileRepositoryBuilder().setGitDir(new File(origin, ".git")).build();
        assertEquals(source.resolve("master"), git.resolve("refs/heads/master"));
        assertEquals(source.resolve("master"), git.resolve("refs/heads/feature"));
        assertEquals(source.resolve("v1"), git.resolve("refs/tags/v1"));
        assertNull(git.getRef("refs/heads/local"));

        // The same syncer runs again on the now filled target and must throw; its message must
        // contain "is not empty Git repository".
        try {
            syncer.run();
            fail();
        } catch (TranslatorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is not empty Git repository"));
        }
    }

    /**
     * Runs the command in dir and asserts exit code 0, with merged output discarded.
     */
    private static void run(File dir, String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }
}
