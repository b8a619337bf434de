/*
 * Runs SyncBuilder against real repositories: setUp creates a Subversion repository with svnadmin,
 * a bare Git repository opened as a Mirror whose SVN remote points at it, and a working repository
 * whose origin is that bare repository. Each test commits in the working repository with git, then
 * calls push, which sends the named refs to the bare repository, maps every mirror ref through
 * TranslationLayout.DEFAULT into a NodeIndex, runs SyncBuilder and counts the change callbacks.
 * The outcome is checked with the svn, svnmucc and git commands, so those must be on the PATH.
 * Mirror is both the connection and the converter, so the conversions recorded during one sync are
 * visible to the next sync in the same test.
 */
package org.tmatesoft.translator.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.errors.ConflictException;
import app.rebase.BlobId;
import app.rebase.ConfigKeys;
import app.rebase.GitRef;
import app.rebase.RefName;
import app.rebase.RemoteUrl;
import app.rebase.RepoCheck;
import app.rebase.ScmType;
import app.rebase.SvnOptions;
import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteAccess;
import app.svn.remote.RemoteConfig;
import com.gitlib.internal.core.repo.GitConnection;
import engine.core.git.internal.model.ChangeType;
import engine.core.git.internal.model.LogCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.translator.commit.ConvertedPath;
import org.tmatesoft.translator.commit.Converter;
import org.tmatesoft.translator.sync.LayoutFilter;
import org.tmatesoft.translator.sync.RefCollector;
import org.tmatesoft.translator.sync.TranslationLayout;

/**
 * Pushes the commits of a bare Git repository to a Subversion repository the way GitLocation.push
 * joins SyncBuilder, and reads the result with the svn command.
 */
public class SyncBuilderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Working repository where commits are made; its origin remote is the bare mirror repository.
     */
    private File work;
    /**
     * file: URL of the Subversion repository, as produced by SVNURL.fromFile.
     */
    private String svnUrl;
    private Mirror mirror;

    /** The mirror that GitLocation opens, with the sent commits kept in memory. */
    static class Mirror implements GitConnection, Converter {
        final GitConfigSource source;
        final Repository repository;
        final RemoteAccess svn;
        /**
         * Filled by recordConversion and read by findConvertedPath, keyed by commit; a commit that
         * was never recorded gives null.
         */
        final Map<BlobId, ConvertedPath> converted = new HashMap<BlobId, ConvertedPath>();

        /**
         * createRepository runs with the SVN remote config, the default layout and svnUrl first;
         * the repository and the SVN remote are only taken from the source after that.
         */
        Mirror(File gitDir, String svnUrl) {
            source = GitConfigSource.open(gitDir, ConfigKeys.DEFAULT, RepoCheck.DEFAULT);
            source.createRepository(RemoteConfig.create(RemoteUrl.of(svnUrl), ScmType.SVN, TranslationLayout.DEFAULT.toLayout(), false), true, true, null, SvnOptions.DEFAULT);
            repository = source.getRepository();
            svn = source.createRemote(source.getRemoteRegistry().getRemote(ScmType.SVN));
        }

        public Repository getRepository() {
            return repository;
        }

        public GitConfigSource getSource() {
            return source;
        }

        /**
         * Wraps the name of each ref JGit reports for the repository as a GitRef, in the order of
         * its map's keys.
         */
        public Collection<GitRef> getRefs() {
            List<GitRef> refs = new ArrayList<GitRef>();
            for (String name : repository.getAllRefs().keySet()) {
                refs.add(GitRef.of(name));
            }
            return refs;
        }

        /**
         * Checked exceptions from JGit's resolve are rethrown as RuntimeException; an unknown name
         * makes resolve return null, which is passed on to BlobId.of as is.
         */
        public BlobId resolve(GitRef ref) {
            try {
                return BlobId.of(repository.resolve(ref.getName()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public RemoteAccess getSvnRemote() {
            return svn;
        }

        /**
         * The mirror acts as its own converter, so the map above is where SyncBuilder stores and
         * finds converted commits.
         */
        public Converter getConverter() {
            return this;
        }

        public ConvertedPath findConvertedPath(BlobId commit) {
            return converted.get(commit);
        }

        public void recordConversion(BlobId commit, ConvertedPath path) {
            converted.put(commit, path);
        }
    }

    @Before
    public void setUp() throws Exception {
        File svnDir = temp.newFolder("svn");
        // An empty Subversion repository at revision 0, so the first revision a test creates is
        // r1.
        run(null, "svnadmin", "create", svnDir.getPath());
        svnUrl = SVNURL.fromFile(svnDir).toString();
        File gitDir = temp.newFolder("git.git");
        mirror = new Mirror(gitDir, svnUrl);
        work = temp.newFolder("work");
        run(work, "git", "init", "-q");
        // Pointing origin at the bare directory makes "git push origin" in work update the
        // mirror's refs.
        run(work, "git", "remote", "add", "origin", gitDir.getPath());
    }

    @After
    public void tearDown() {
        // Closes the GitConfigSource opened by the Mirror constructor.
        mirror.source.close();
    }

    @Test
    public void commitsAndBranchesBecomeRevisions() throws Exception {
        commit("a.txt", "one", "First");
        commit("a.txt", "two", "Second");
        // Two master commits become r1 (adding /trunk and a.txt) and r2.
        assertEquals(2, push("master"));
        run(work, "git", "checkout", "-q", "-b", "feature");
        commit("b.txt", "three", "On feature");
        run(work, "git", "tag", "v1", "master");
        // The feature branch with one commit becomes r3, copied from /trunk:2 with b.txt added,
        // and the tag v1 on master becomes r4.
        assertEquals(2, push("feature", "v1"));

        String log = run(null, "svn", "log", "-v", svnUrl);
        assertTrue(log, log.contains("A /trunk\n   A /trunk/a.txt\n\nFirst"));
        assertTrue(log, log.contains("M /trunk/a.txt\n\nSecond"));
        assertTrue(log, log.contains("A /branches/feature (from /trunk:2)\n   A /branches/feature/b.txt\n\nOn feature"));
        assertTrue(log, log.contains("Created tag /tags/v1"));
        assertEquals("two\n", run(null, "svn", "cat", svnUrl + "/branches/feature/a.txt"));
        assertEquals("three\n", run(null, "svn", "cat", svnUrl + "/branches/feature/b.txt"));
        // With no new refs nothing is sent; the remote's last fetched revision stays at 4, which
        // is two trunk revisions plus the branch and the tag.
        assertEquals(0, push());
        assertEquals(4, mirror.svn.getLastFetchedRevision());

        // Pushing ":feature" deletes the branch ref in the mirror, and the next sync turns that
        // into one revision that deletes /branches/feature.
        run(work, "git", "push", "-q", "origin", ":feature");
        assertEquals(1, push());
        assertTrue(run(null, "svn", "log", "-r", "HEAD", "-v", svnUrl).contains("D /branches/feature\n\nDeleted branch /branches/feature"));
    }

    @Test
    public void mergeGetsMergeInfo() throws Exception {
        commit("a.txt", "one", "First");
        push("master");
        run(work, "git", "checkout", "-q", "-b", "feature");
        commit("b.txt", "two", "On feature");
        push("feature");
        run(work, "git", "checkout", "-q", "master");
        commit("c.txt", "three", "On master");
        run(work, "git", "merge", "-q", "--no-ff", "-m", "Merge", "feature");
        // Master gets r3 for c.txt and r4 for the merge, because feature was already sent as r2.
        assertEquals(2, push("master"));
        // The mergeinfo names the branch revision r2 that the merge brought into trunk.
        assertEquals("/branches/feature:2", run(null, "svn", "propget", "svn:mergeinfo", svnUrl + "/trunk").trim());
        assertEquals("two\n", run(null, "svn", "cat", svnUrl + "/trunk/b.txt"));
    }

    @Test
    public void mergedSideLineGoesThroughAShelf() throws Exception {
        commit("a.txt", "one", "First");
        run(work, "git", "checkout", "-q", "-b", "side");
        commit("s.txt", "two", "Side");
        run(work, "git", "checkout", "-q", "master");
        commit("a.txt", "three", "Master");
        run(work, "git", "merge", "-q", "--no-ff", "-m", "Merge", "side");
        // The shelf is named after the side tip's hash abbreviated to 7 characters.
        String shelf = "/shelves/" + run(work, "git", "rev-parse", "--short=7", "side").trim();
        assertEquals(4, push("master"));
        assertTrue(run(null, "svn", "log", "-r", "2", "-v", svnUrl).contains("A " + shelf + " (from /trunk:1)"));
        assertTrue(run(null, "svn", "log", "-r", "4", "-v", svnUrl).contains("D " + shelf + "\n   M /trunk\n   A /trunk/s.txt"));
        assertEquals(shelf + ":2", run(null, "svn", "propget", "svn:mergeinfo", svnUrl + "/trunk").trim());
    }

    @Test
    public void rewrittenBranchIsReplaced() throws Exception {
        commit("a.txt", "one", "First");
        commit("a.txt", "two", "Second");
        push("master");
        // Dropping the second commit and force-pushing rewrites master, so the r2 content is no
        // longer an ancestor of it.
        run(work, "git", "reset", "-q", "--hard", "HEAD~1");
        commit("b.txt", "three", "Rewritten");
        run(work, "git", "push", "-q", "-f", "origin", "master");
        assertEquals(1, push());
        // r3 replaces /trunk with a copy of /trunk:1, the last revision still shared with the
        // rewritten history, and adds b.txt on top.
        assertTrue(run(null, "svn", "log", "-r", "3", "-v", svnUrl).contains("R /trunk (from /trunk:1)\n   A /trunk/b.txt"));
        assertEquals("one\n", run(null, "svn", "cat", svnUrl + "/trunk/a.txt"));
    }

    @Test
    public void newerSubversionRevisionRejectsPush() throws Exception {
        commit("a.txt", "one", "First");
        push("master");
        // svnmucc commits r2 straight to the Subversion repository under trunk, so the mirror's
        // view of trunk (r1) is out of date.
        run(null, "svnmucc", "-m", "From Subversion", "-U", svnUrl, "mkdir", "trunk/dir");
        commit("a.txt", "two", "Second");
        try {
            push("master");
            fail();
        } catch (ConflictException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Subversion path '/trunk' was changed in r2, after r1"));
        }
        // a.txt still holds "one", so the rejected push committed nothing to trunk.
        assertEquals("one\n", run(null, "svn", "cat", svnUrl + "/trunk/a.txt"));
    }

    private void commit(String file, String content, String message) throws Exception {
        java.nio.file.Files.write(new File(work, file).toPath(), (content + "\n").getBytes("UTF-8"));
        run(work, "git", "add", file);
        // The identity is passed with -c so that the commit does not depend on the user's global
        // Git configuration.
        run(work, "git", "-c", "user.name=Author", "-c", "user.email=author@example.com", "commit", "-q", "-m", message);
    }

    /**
     * Pushes refs to the bare repository, then sends it to Subversion; returns the revisions made.
     * The mirror refs then tell that Git has no changes left to send.
     */
    private int push(String... refs) throws Exception {
        for (String ref : refs) {
            run(work, "git", "push", "-q", "origin", ref);
        }
        TranslationLayout layout = TranslationLayout.DEFAULT;
        // The target index holds, for each mirror ref that the layout maps to a target, the commit
        // the ref points at; refs with no mapping are skipped.
        NodeIndexBuilder refsInGit = new NodeIndexBuilder();
        for (Ref ref : mirror.repository.getAllRefs().values()) {
            GitRefMapping mapping = layout.findTargetByRef(RefName.parse(ref.getName()));
            if (mapping != null) {
                refsInGit.add(mapping, BlobId.of(ref.getObjectId()));
            }
        }
        SyncBuilder builder = new SyncBuilder(mirror);
        // The formatter turns each commit's PersonIdent into just its name.
        builder.setFormatter(PersonIdent::getName);
        builder.setRefCollector(new RefCollector(layout));
        NodeIndex target = refsInGit.build();
        builder.setNodeIndex(target);
        builder.setFilter(new LayoutFilter(layout));
        builder.setLayout(layout);
        final List<Long> revisions = new ArrayList<Long>();
        // Each onChange call appends its toRevision, so the count returned is the number of
        // onChange calls during the run; onRange and onFinish are ignored.
        builder.run(new LogCallback() {
            public void onRange(long fromRevision, long toRevision) {
            }

            public void onChange(long revision, String path, boolean isDirectory, ChangeType changeType, long toRevision) {
                revisions.add(toRevision);
            }

            public void onFinish() {
            }
        });
        // Collecting refs from the mirror after the run must give the same index that was built
        // before it, meaning Subversion now matches every mapped Git ref.
        assertEquals("Subversion stands where Git does", target, new RefCollector(layout).collectRefs(mirror));
        return revisions.size();
    }

    /**
     * Runs a command in dir (the JVM's working directory when dir is null) with stderr merged into
     * stdout. All output is read before waitFor so the child cannot block on a full pipe, and a
     * nonzero exit fails the test with that output as the message.
     */
    private static String run(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        process.getInputStream().transferTo(out);
        String text = out.toString("UTF-8");
        assertEquals(text, 0, process.waitFor());
        return text;
    }
}
