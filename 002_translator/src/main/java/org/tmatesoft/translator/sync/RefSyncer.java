/*
 * Fetches branches from a source Git repository into an empty target Git repository. The source is
 * given either as a URL, which fetches every refs/heads branch under the same name, or as a local
 * directory whose branch refs become ref specs at once. run checks that source, target and ref
 * specs are set and that the target is a Git repository with no refs, then fetches with tags.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.errors.AppException;
import app.rebase.RemoteUrl;
import lombok.SneakyThrows;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.TagOpt;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

public class RefSyncer {

    private String sourceUrl;
    private File targetDir;
    private List refSpecs;

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
        // Mirrors every remote branch to the same local name, for example refs/heads/main to
        // refs/heads/main; a later setSource call replaces both the URL and these specs.
        this.refSpecs = Collections.singletonList(new RefSpec("refs/heads/*:refs/heads/*"));
    }

    public void setSource(File source) {
        sourceUrl = toUrl(source);
        // The specs are computed now from the directory's current refs, so branches added to it
        // after this call are not fetched.
        refSpecs = collectRefSpecs(source);
    }

    public File getTargetDir() {
        return targetDir;
    }

    public void setTargetDir(File targetDir) {
        this.targetDir = targetDir;
    }

    public void run() throws TranslatorException {
        checkConfigured();
        checkTargetEmpty();

        fetchRefs();
    }

    private void checkConfigured() throws TranslatorException {
        if (sourceUrl == null) {
            throw TranslatorException.create("Source is not specified");
        }

        if (targetDir == null) {
            throw TranslatorException.create("Target is not specified");
        }

        if (refSpecs == null) {
            throw TranslatorException.create("Ref specs are not specified");
        }
    }

    @SneakyThrows
    private void checkTargetEmpty() {
        final Repository repository = openRepository(targetDir);
        try {
            if (repository == null || !repository.getObjectDatabase().exists()) {
                throw TranslatorException.create("'%s' is not a Git repository.", targetDir);
            }

            // A repository holding any ref is refused, so the fetch only ever fills a new, empty
            // history.
            if (repository.getAllRefs().size() > 0) {
                throw TranslatorException.create("'%s' is not empty Git repository.", targetDir);
            }
        } finally {
            if (repository != null) repository.close();
        }
    }

    @SneakyThrows
    private void fetchRefs() {
        // An empty spec list, such as a source with no matching branches, makes run finish without
        // contacting the source.
        if (refSpecs.size() == 0) {
            return;
        }

        final Git git = new Git(openRepository(targetDir));
        final FetchCommand fetchCommand = git.fetch();
        fetchCommand.setTagOpt(TagOpt.FETCH_TAGS);
        fetchCommand.setRemote(sourceUrl);
        fetchCommand.setRefSpecs(refSpecs);
        try {
            // Only InvalidRemoteException is wrapped; other fetch failures propagate unchanged
            // through @SneakyThrows.
            fetchCommand.call();
        } catch (InvalidRemoteException e) {
            throw TranslatorException.wrap(e);
        } finally {
            git.getRepository().close();
        }
    }

    @SneakyThrows
    private static String toUrl(File file) {
        try {
            return RemoteUrl.fromFile(file).toString();
        } catch (AppException ex) {
            throw UsageException.create(ex, "Cannot create Git URL for path '%s'.", file.getAbsolutePath());
        }
    }

    private List collectRefSpecs(File fromDir) {
        final Repository repository = openRepository(fromDir);

        final Map refs;
        try {
            if (repository == null) {
                return Collections.emptyList();
            }
            refs = repository.getAllRefs();
        } finally {
            if (repository != null) repository.close();
        }

        final List refSpecs = new ArrayList();
        // A bare source keeps its own branches. A non-bare source uses its origin tracking
        // branches, so refs/remotes/origin/feature becomes the spec
        // refs/remotes/origin/feature:refs/heads/feature.
        final String refPrefix = repository.isBare() ? Constants.R_HEADS : Constants.R_REMOTES + "origin/";
        for (Ref ref : (Collection<Ref>) refs.values()) {
            if (ref.getName().startsWith(refPrefix)) {
                String branchName = ref.getName().substring(refPrefix.length());
                refSpecs.add(new RefSpec(ref.getName() + ":" + Constants.R_HEADS + branchName));
            }
        }
        return refSpecs;
    }

    @SneakyThrows
    private Repository openRepository(File directory) {
        final File gitDir = RepositoryLayout.findGitDir(directory);
        if (gitDir == null) {
            throw TranslatorException.create("'%s' is not a Git repository.", directory);
        }

        final RepositoryBuilder builder = new RepositoryBuilder();
        try {
            builder.setGitDir(gitDir);
            builder.setMustExist(true);
            builder.setup();
            return builder.build();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }
}
