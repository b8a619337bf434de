/*
 * Fetches a three-revision Subversion repository into a bare mirror with the engine's
 * BranchLayout, then runs LayoutMigrator to move the refs and fetch settings to the rooted layout
 * of TranslationLayout.DEFAULT. One test checks the moved refs, the new fetch refspec, and that a
 * later fetch continues the same trunk history. The other test checks that a layout mapping other
 * paths is refused and that the old refs are left in place. The fetch helper opens, optionally
 * creates, fetches and closes the mirror, so every check reopens it.
 */
package org.tmatesoft.translator.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.rebase.Change;
import app.rebase.ConfigKeys;
import app.rebase.FetchReporter;
import app.rebase.RemoteUrl;
import app.rebase.RepoCheck;
import app.rebase.ScmType;
import app.rebase.SvnOptions;
import app.rebase.TimeoutConfigurator;
import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteConfig;
import app.svn.remote.BranchLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A mirror fetched with the engine's own layout is moved to the translation's rooted layout, and
 * fetches on from where it was.
 */
public class LayoutMigratorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private String url;
    private File gitDir;

    @Before
    public void setUp() throws Exception {
        File svn = temp.newFolder("svn");
        GitLocationTest.run("svnadmin", "create", svn.getPath());
        url = RemoteUrl.fromFile(svn).toString();
        // Through the GitLocationTest helpers, r1 makes the layout and trunk/a.txt, r2 copies
        // trunk to branches/b, and r3 copies trunk to tags/v1.
        GitLocationTest.commit(temp, url, "mkdir trunk", "mkdir branches", "mkdir tags", "put one trunk/a.txt");
        GitLocationTest.commit(temp, url, "cp 1 trunk branches/b");
        GitLocationTest.commit(temp, url, "cp 2 trunk tags/v1");
        gitDir = temp.newFolder("git.git");
    }

    @Test
    public void movesRefsAndRevisionsToTheRootedLayout() throws Exception {
        fetch(BranchLayout.DEFAULT);
        new LayoutMigrator(gitDir, TranslationLayout.DEFAULT).migrate();

        GitConfigSource repo = GitConfigSource.open(gitDir, ConfigKeys.DEFAULT, RepoCheck.DEFAULT);
        Repository git = repo.getRepository();
        // After migrate, no ref is left under refs/remotes/svn or refs/remote-tags/svn; trunk,
        // branches and tags all sit under refs/svn/root.
        assertNull(git.getRef("refs/remotes/svn/trunk"));
        assertNull(git.getRef("refs/remote-tags/svn/tags/v1"));
        assertTrue(git.getRef("refs/svn/root/tags/v1") != null);
        // branches/b is a copy of trunk with no change, so both refs resolve to the same commit.
        assertEquals(git.resolve("refs/svn/root/trunk"), git.resolve("refs/svn/root/branches/b"));
        assertEquals("trunk:refs/svn/root/trunk", repo.getRemoteRegistry().getRemote(ScmType.SVN).getRefSpecs().getFetch().toString());
        RevCommit first = new RevWalk(git).parseCommit(git.resolve("refs/svn/root/trunk"));
        // The source is closed before fetch opens the same directory again.
        repo.close();

        // r4 changes trunk. fetch(null) skips createRepository, so the fetch runs on the migrated
        // configuration, and its new commit must have the migrated trunk head as its parent.
        GitLocationTest.commit(temp, url, "put two trunk/a.txt");
        fetch(null);
        git = GitConfigSource.open(gitDir, ConfigKeys.DEFAULT, RepoCheck.DEFAULT).getRepository();
        RevCommit next = new RevWalk(git).parseCommit(git.resolve("refs/svn/root/trunk"));
        assertEquals(first, next.getParent(0));
    }

    @Test
    public void refusesALayoutWithOtherPathsAndLeavesTheRefs() throws Exception {
        fetch(BranchLayout.DEFAULT);
        try {
            new LayoutMigrator(gitDir, new TranslationLayout("/", TranslationLayout.TRUNK, Change.parse("features/*:refs/heads/*"),
                    TranslationLayout.SHELVES, TranslationLayout.TAGS)).migrate();
            fail();
        } catch (TranslatorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not compatible"));
        }
        assertTrue(GitConfigSource.open(gitDir, ConfigKeys.DEFAULT, RepoCheck.DEFAULT).getRepository().getRef("refs/remotes/svn/trunk") != null);
    }

    /** Makes the mirror with the given layout when it is not null, then fetches. */
    private void fetch(BranchLayout layout) {
        GitConfigSource repo = GitConfigSource.open(gitDir, ConfigKeys.DEFAULT, RepoCheck.DEFAULT);
        if (layout != null) {
            repo.createRepository(RemoteConfig.create(RemoteUrl.of(url), ScmType.SVN, layout, false), true, true, null, SvnOptions.DEFAULT);
        }
        // TimeoutConfigurator.execute runs the fetch and reports nothing. Closing afterwards lets
        // the next call or the test open the directory anew.
        new TimeoutConfigurator(repo, ScmType.SVN, null).execute(FetchReporter.NONE);
        repo.close();
    }
}
