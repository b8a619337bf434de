package lib.core.base.engine.model;

import app.errors.AppException;
import app.svn.remote.GitConfigSource;

import java.io.IOException;

import org.eclipse.jgit.lib.Ref;

/**
 * An open Git mirror seen by the translation of Subversion revisions.
 */
public class RepositorySession {

    private final GitConfigSource source;
    private final TranslationOptions options;

    public RepositorySession(GitConfigSource source) {
        this.source = source;
        this.options = new TranslationOptions(source);
    }

    public TranslationOptions getConfiguration() {
        return options;
    }

    public TranslationOptions getOptions() {
        return options;
    }

    public RemoteLocation getLocation(RemoteSection section) {
        return new RemoteLocation(source.createRemote(section.config), section);
    }

    /** The ref, or null when the mirror has none of that name. */
    public Ref findRef(String name) {
        try {
            return source.getRepository().getRef(name);
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }
}
