/*
 * Tests CommitEditorFactory.createEditor on a Subversion repository holding project/trunk and
 * other, mirrored by a bare Git repository whose remote is url/project, with the
 * svn.removehtmltags and svn.appendsvninfo options set. The test drives the returned editor by
 * hand as the sync of revision 2 would, and a TargetEditor proxy records each call that comes
 * through. A second check interrupts the thread to get a cancellation, and a last test opens a
 * repository with no mirror to get a configuration error.
 */
package org.tmatesoft.translator.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.rebase.ConfigKeys;
import app.rebase.RemoteUrl;
import app.rebase.RepoCheck;
import app.rebase.ScmType;
import app.svn.remote.BranchLayout;
import gitsvn.core.engine.api.mirror.MirrorSession;
import lib.core.base.engine.errors.ConfigurationException;
import lib.core.base.engine.model.CommitInfo;
import lib.core.base.engine.model.RepositorySession;
import lib.core.base.engine.model.editor.TargetEditor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;

/**
 * The editor of one revision hands the edits under the mirror's svn-remote on, relative to it,
 * with the commit's author and its message as the mirror's options translate it.
 */
public class CommitEditorFactoryTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * One string per call that reaches the recorder proxy, in call order.
     */
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void translatesTheEditsOfTheSectionOnly() throws Exception {
        File svn = temp.newFolder("svn");
        GitLocationTest.run("svnadmin", "create", svn.getPath());
        String url = "file://" + svn.getPath();
        // The edits below open at base revision 1, so the test treats the state this leaves as r1
        // and the commit under test as r2.
        GitLocationTest.commit(temp, url, "mkdir project", "mkdir project/trunk", "mkdir other");
        File gitDir = temp.newFolder("git.git");
        GitLocationTest.run("git", "init", "--bare", gitDir.getPath());
        MirrorSession mirror = MirrorSession.open(gitDir, ConfigKeys.DEFAULT, null);
        mirror.createMirror(RemoteUrl.parse(url + "/project"), BranchLayout.DEFAULT, ScmType.SVN);
        // The options are set after createMirror. Their effect shows in the expected message: the
        // HTML tags are stripped from "<b>Fix</b>", and a blank line with "r2" and the mirror URL
        // is appended.
        GitLocationTest.run("git", "--git-dir", gitDir.getPath(), "config", "svn.removehtmltags", "true");
        GitLocationTest.run("git", "--git-dir", gitDir.getPath(), "config", "svn.appendsvninfo", "true");

        Map<String, SVNLogEntryPath> paths = new TreeMap<String, SVNLogEntryPath>();
        paths.put("/project/trunk/a.txt", new SVNLogEntryPath("/project/trunk/a.txt", 'A', null, -1));
        // c.txt is copied from /other/b.txt@1, a source outside the mirrored project directory.
        paths.put("/project/trunk/c.txt", new SVNLogEntryPath("/project/trunk/c.txt", 'A', "/other/b.txt", 1));
        paths.put("/other/b.txt", new SVNLogEntryPath("/other/b.txt", 'A', null, -1));
        // With a null author and a null date, the resolver yields "(no author)" with an address at
        // the given domain, and the expected time is 0.
        SVNLogEntry commit = new SVNLogEntry(paths, 2, null, null, "<b>Fix</b>");
        ISVNEditor editor = CommitEditorFactory.createEditor(new RepositorySession(mirror.getRepository().getSource()),
                commit, recorder(), new CommitAuthorResolver("example.com"));

        editor.targetRevision(2);
        editor.openRoot(1);
        // openDir for "project" is not passed on: it is the section root, and the paths below it
        // arrive with the "project/" prefix removed.
        editor.openDir("project", 1);
        editor.openDir("project/trunk", 1);
        editor.addFile("project/trunk/a.txt", null, -1);
        editor.applyTextDelta("project/trunk/a.txt", null);
        editor.textDeltaEnd("project/trunk/a.txt");
        editor.closeFile("project/trunk/a.txt", "sum");
        // Because the copy source lies outside the section, this reaches the target as a plain add
        // with a null source and revision -1.
        editor.addFile("project/trunk/c.txt", "/other/b.txt", 1);
        editor.closeFile("project/trunk/c.txt", null);
        // Of the four closeDir calls, two reach the recorder: the one that closes trunk, and one
        // of the two that close project and the root; the one for other is dropped.
        editor.closeDir();
        // The property set on project, the section root, comes through as a property of the
        // target's root.
        editor.changeDirProperty("svn:ignore", SVNPropertyValue.create("x"));
        editor.closeDir();
        // No call for other or its files reaches the recorder.
        editor.openDir("other", 1);
        editor.addFile("other/b.txt", null, -1);
        editor.closeFile("other/b.txt", null);
        editor.closeDir();
        editor.closeDir();
        editor.closeEdit();

        assertEquals(Arrays.asList("targetRevision [2]",
                "startCommit r2 (no author) <(no.author)@example.com> 0 [Fix\n\nr2 " + url + "/project]",
                "openRoot [1]", "openDir [trunk, 1]", "addFile [trunk/a.txt, null, -1]",
                "applyTextDelta [trunk/a.txt, null]", "textDeltaEnd [trunk/a.txt]", "closeFile [trunk/a.txt, sum]",
                "addFile [trunk/c.txt, null, -1]", "closeFile [trunk/c.txt, null]", "closeDir null",
                "changeDirProperty [svn:ignore, x]", "closeDir null", "closeEdit null"), calls);

        // With the interrupt flag set, the next editor call fails with CANCELLED;
        // Thread.interrupted in finally clears the flag so later code on this thread is
        // unaffected.
        Thread.currentThread().interrupt();
        try {
            editor.openRoot(1);
            fail();
        } catch (SVNException e) {
            assertEquals(SVNErrorCode.CANCELLED, e.getErrorMessage().getErrorCode());
        } finally {
            Thread.interrupted();
        }
    }

    @Test
    public void refusesAMirrorWithoutItsSvnRemote() throws Exception {
        File gitDir = temp.newFolder("git.git");
        GitLocationTest.run("git", "init", "--bare", gitDir.getPath());
        // The bare repository has no mirror created, so it has no "svn" remote section;
        // createEditor throws ConfigurationException without the null commit leading to another
        // error first.
        RepositorySession session = new RepositorySession(MirrorSession.open(gitDir, ConfigKeys.DEFAULT, RepoCheck.DEFAULT)
                .getRepository().getSource());
        try {
            CommitEditorFactory.createEditor(session, null, recorder(), new CommitAuthorResolver());
            fail();
        } catch (ConfigurationException e) {
            assertEquals("Cannot find remote section \"svn\"", e.getMessage());
        }
    }

    /**
     * Proxy that records each call. When the first argument is a CommitInfo, it records the
     * revision, the ident's name and address, its time in milliseconds and the second argument
     * (the message). Any other call is recorded as its name plus Arrays.toString of the arguments,
     * or "null" when there are none, as for closeDir. It returns null for every method.
     */
    private TargetEditor recorder() {
        return (TargetEditor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {TargetEditor.class},
                (proxy, method, args) -> {
                    if (args != null && args[0] instanceof CommitInfo) {
                        CommitInfo info = (CommitInfo) args[0];
                        calls.add(method.getName() + " r" + info.getRevision() + " " + info.getIdent().getName() + " <"
                                + info.getIdent().getEmailAddress() + "> " + info.getIdent().getWhen().getTime()
                                + " [" + args[1] + "]");
                    } else {
                        calls.add(method.getName() + " " + (args == null ? null : Arrays.toString(args)));
                    }
                    return null;
                });
    }
}
