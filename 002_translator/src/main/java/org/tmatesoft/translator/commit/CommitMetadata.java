package org.tmatesoft.translator.commit;

import shared.common.lang.core.util.ident.IdentFormatter;

import java.util.Date;

import org.tmatesoft.translator.commit.svn.CommitInfoProvider;
import org.tmatesoft.translator.sync.TranslationLayout;

/**
 * The revision made for a Git commit: the commit's own message, its author as already formatted,
 * and its date.
 */
public final class CommitMetadata implements CommitInfoProvider {

    private final String id;
    private final String ident;
    private final Date date;

    public CommitMetadata(String id, String ident, Date date) {
        this.id = id;
        this.ident = ident;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String formatMessage(TranslationLayout layout) {
        return null;
    }

    public String formatIdent(IdentFormatter identFormatter) {
        return ident;
    }

    public Date getDate() {
        return date;
    }
}
