/*
 * Builds a Subversion repository with svnadmin and svnmucc and configures one translation section
 * that maps trunk, branches and tags to Git refs. It then drives a GitLocation through
 * createRepository, fetch and sync against a bare Git directory. After the first fetch it reads
 * the mirror with JGit to check how the refs are related and what notes sit under refs/svn/map.
 * After one more Subversion commit it checks that sync adds a single commit on top of the old
 * trunk head. The static commit and run helpers are also called from LayoutMigratorTest.
 */
package org.tmatesoft.translator.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.config.LocationConfig;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.config.LogLocations;
import org.tmatesoft.translator.config.TranslatorSettings;
import org.tmatesoft.translator.util.TranslatorContext;

/**
 * A configured location is mirrored the way install does it: the bare mirror gets the mapped refs
 * and the revision notes, and a later sync brings only the new revision.
 */
public class GitLocationTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private String url;

    @Test
    public void fetchesMappedRefsWithNotesThenOnlyTheNewRevision() throws Exception {
        File svn = temp.newFolder("svn");
        run("svnadmin", "create", svn.getPath());
        url = "file://" + svn.getPath();
        // Four revisions: r1 makes the layout and trunk/a.txt, r2 copies trunk to branches/b, r3
        // copies trunk to tags/v1, and r4 changes the file on the branch. The asserts below expect
        // the r1 commit as the trunk head and as the branch head's parent, and expect the tag to
        // peel to that same commit.
        commit(temp, url, "mkdir trunk", "mkdir branches", "mkdir tags", "put one trunk/a.txt");
        commit(temp, url, "cp 1 trunk branches/b");
        commit(temp, url, "cp 2 trunk tags/v1");
        commit(temp, url, "put two branches/b/a.txt");
        File gitDir = new File(temp.getRoot(), "git.git");

        ProcessConfig config = ProcessConfig.forDirectory(svn);
        TranslatorSettings settings = TranslatorSettings.forProject(config);
        settings.loadConfig();
        settings.setTrunk("default", "/trunk");
        settings.setGitDir("default", gitDir.getPath());
        settings.setPathEncoding("default", "UTF-8");
        settings.setDefaultRef("default", gitDir.getPath() + ":refs/heads/master");
        settings.setBranch("default", "/branches/*:refs/heads/*");
        settings.setShelves("default", "/shelves/*:refs/shelves/*");
        settings.setTag("default", "/tags/*:refs/tags/*");
        settings.setMinimalRevision("default", 0);
        settings.saveConfig();
        LogLocation logLocation = LogLocations.of(settings);
        LocationConfig location = logLocation.getLocations().iterator().next();
        GitLocation git = new GitLocation(TranslationRepository.open(config, TranslatorContext.getInstance()), logLocation, location);

        // createRepository comes before fetch. Until a fetch has run, the revision list reports
        // itself stale, and the assert after the fetch expects it no longer to be.
        git.createRepository();
        assertTrue(git.getRevisions().isStale());
        git.fetch(RevisionListener.DEFAULT, Releasable.NOOP);

        Repository repo = new FileRepositoryBuilder().setGitDir(gitDir).build();
        RevWalk walk = new RevWalk(repo);
        RevCommit trunk = walk.parseCommit(repo.resolve("refs/heads/master"));
        RevCommit branch = walk.parseCommit(repo.resolve("refs/heads/b"));
        assertEquals(trunk, branch.getParent(0));
        assertEquals(trunk, walk.peel(walk.parseAny(repo.resolve("refs/tags/v1"))));
        // Each translated commit has a note of the form "r<revision> <path>", naming the
        // Subversion revision and the branch path it came from.
        assertEquals("r1 trunk", note(repo, trunk));
        assertEquals("r4 branches/b", note(repo, branch));
        assertFalse(git.getRevisions().isStale());
        assertFalse(git.hasLocalChanges());

        commit(temp, url, "put three trunk/c.txt");
        final List<Long> revisions = new ArrayList<Long>();
        // Both callbacks record a revision number, so the expected list [5, 5] means one
        // onRevision call and one notification, both for the new trunk revision r5, and nothing
        // for r1 to r4, which were already fetched.
        git.sync(new RevisionListener() {
            public void onRevision(long revision) {
                revisions.add(revision);
            }

            public void onNotification(TranslationEvent event) {
                revisions.add(event.getDetail().getRevision());
            }
        }, Releasable.NOOP);
        RevCommit next = new RevWalk(repo).parseCommit(repo.resolve("refs/heads/master"));
        assertEquals(trunk, next.getParent(0));
        assertEquals("r5 trunk", note(repo, next));
        assertEquals(Arrays.asList(5L, 5L), revisions);
    }

    /**
     * Reads the note map from the commit at refs/svn/map, finds the note attached to the given
     * commit and returns its text as UTF-8.
     */
    private static String note(Repository repo, RevCommit commit) throws Exception {
        org.eclipse.jgit.notes.NoteMap notes = org.eclipse.jgit.notes.NoteMap.read(repo.newObjectReader(),
                new RevWalk(repo).parseCommit(repo.resolve("refs/svn/map")));
        return new String(repo.open(notes.get(commit)).getBytes(), StandardCharsets.UTF_8);
    }

    /** Commits one revision with svnmucc, from files put in the temporary folder. */
    static void commit(TemporaryFolder temp, String url, String... actions) throws Exception {
        // Each action is split on single spaces and appended to one svnmucc call, so all actions
        // make one revision with log message "r". For put, the second word is the file content:
        // "put one trunk/a.txt" writes "one" to a fresh temporary file and passes that file's path
        // in its place.
        List<String> command = new ArrayList<String>(Arrays.asList("svnmucc", "-m", "r", "-U", url));
        for (String action : actions) {
            String[] words = action.split(" ");
            if (words[0].equals("put")) {
                File file = temp.newFile();
                Files.write(file.toPath(), words[1].getBytes(StandardCharsets.UTF_8));
                words[1] = file.getPath();
            }
            command.addAll(Arrays.asList(words));
        }
        run(command.toArray(new String[0]));
    }

    static void run(String... command) throws Exception {
        // Output and errors are merged and discarded, so a failing tool shows only as a non-zero
        // exit code in the assert.
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }
}
