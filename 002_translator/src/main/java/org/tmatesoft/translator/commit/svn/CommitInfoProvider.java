package org.tmatesoft.translator.commit.svn;

import shared.common.lang.core.util.ident.IdentFormatter;

import java.util.Date;

import org.tmatesoft.translator.sync.TranslationLayout;

/**
 * The log message, author and date of a Subversion revision to make.
 */
public interface CommitInfoProvider {

    /** The log message; null means the Git commit's own message. */
    String formatMessage(TranslationLayout layout);

    /** The author, or null for none. */
    String formatIdent(IdentFormatter identFormatter);

    /** The date, or null for the time of the commit. */
    Date getDate();
}
