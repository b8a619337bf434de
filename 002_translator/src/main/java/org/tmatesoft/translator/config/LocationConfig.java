package org.tmatesoft.translator.config;

import java.io.File;
import java.util.List;

import app.rebase.Change;
import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.sync.TranslationLayout;
import shared.common.lang.core.util.ident.IdentFormatter;

/**
 * One translation root of the settings: a section of the translation config naming the Git
 * repository, the trunk, branches, shelves and tags mappings, the path encoding and the minimal
 * revision.
 */
public class LocationConfig {

    private static final String DEFAULT_ENCODING = "UTF-8";

    private final TranslatorSettings settings;
    private final String name;

    LocationConfig(TranslatorSettings settings, String name) {
        this.settings = settings;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The Git repository, resolved against the Subversion repository's directory.
     */
    public File getGitDir() {
        return settings.getGitDir(name);
    }

    public File getDirectory() {
        return getGitDir();
    }

    /**
     * The trunk's path in the Subversion repository.
     */
    public String getPath() {
        return settings.getTrunk(name);
    }

    /**
     * Where the layout's paths start: they are written from the repository root.
     */
    public String getRootPath() {
        return "/";
    }

    public String getPathEncoding() {
        final String encoding = settings.getPathEncoding(name);
        return encoding == null ? DEFAULT_ENCODING : encoding;
    }

    public long getMinRevision() {
        return settings.getMinimalRevision(name);
    }

    /**
     * The Subversion paths and the Git refs they map to.
     */
    public TranslationLayout getLayout() {
        final String defaultRef = settings.getDefaultRef(name).getPath();
        final String trunkRef = defaultRef.substring(defaultRef.lastIndexOf(':') + 1);
        return new TranslationLayout("/", Change.parse(trim(getPath()) + ":" + trunkRef),
                Change.parse(trim(settings.getBranch(name))), Change.parse(trim(settings.getShelves(name))),
                Change.parse(trim(settings.getTag(name))));
    }

    /**
     * How a Git author is named in Subversion: by the author's name.
     */
    public IdentFormatter getIdentFormatter() {
        return PersonIdent::getName;
    }

    public boolean isForceSync() {
        return settings.isForce();
    }

    /**
     * The JVM options of the hook scripts.
     */
    public List getJvmOptions() {
        return settings.getJvmOptions();
    }

    private static String trim(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    @Override
    public String toString() {
        return name + ": " + getPath() + " -> " + getGitDir();
    }
}
