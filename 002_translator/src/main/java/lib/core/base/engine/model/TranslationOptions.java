package lib.core.base.engine.model;

import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteConfig;

import lib.core.base.engine.common.SectionName;

/**
 * The translation settings in the mirror's Git config: its remote sections, and the "svn"
 * section's removehtmltags, appendsvninfo, amendtracnumbers and extensions flags.
 */
public class TranslationOptions {

    private final GitConfigSource source;

    TranslationOptions(GitConfigSource source) {
        this.source = source;
    }

    /** Reads the config file again. */
    public void load() {
        source.getGitConfig().reload();
    }

    public RemoteSection findSection(SectionName name) {
        RemoteConfig config = source.getRemoteRegistry().findRemote(name.getType());
        return config == null ? null : new RemoteSection(config);
    }

    public boolean isRemoveHtmlTags() {
        return isSet("removehtmltags");
    }

    public boolean isAppendSvnInfo() {
        return isSet("appendsvninfo");
    }

    public boolean isAmendTracNumbers() {
        return isSet("amendtracnumbers");
    }

    public boolean isExtensionsEnabled() {
        return isSet("extensions");
    }

    private boolean isSet(String key) {
        return Boolean.parseBoolean(source.getGitConfig().getValue("svn", null, key));
    }
}
