/*
 * Holds the metadata of one branch, tag or shelf commit and renders its log message, author and
 * date for Subversion. The message joins a verb for the change type, the kind of reference and the
 * reference's path taken from the layout, plus a copy origin when one was given. equals and
 * hashCode both use all six fields.
 */
package org.tmatesoft.translator.commit.model;

import app.rebase.Change;
import shared.common.lang.core.svn.SvnPath;
import shared.common.lang.core.util.ident.IdentFormatter;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.commit.svn.CommitInfoProvider;
import org.tmatesoft.translator.mapping.GitRefMapping;
import org.tmatesoft.translator.mapping.ReferenceType;
import org.tmatesoft.translator.sync.TranslationLayout;

class ReferenceChangeSvnCommitInfo implements CommitInfoProvider {

    private final ChangeType changeType;
    private final GitRefMapping reference;

    private final PersonIdent authorIdent;

    private final Date commitDate;

    /**
     * Copy origin of a created or replaced reference. It is null with revision -1 when there is
     * none, and then the message has no "from" part.
     */
    private final SvnPath copyFrom;
    private final long copyRevision;

    public ReferenceChangeSvnCommitInfo(ChangeType changeType, GitRefMapping reference, PersonIdent authorIdent, Date commitDate, SvnPath copyFrom, long copyRevision) {
        this.changeType = changeType;
        this.reference = reference;

        this.authorIdent = authorIdent;

        this.commitDate = commitDate;

        this.copyFrom = copyFrom;
        this.copyRevision = copyRevision;
    }

    @Override
    public String formatMessage(TranslationLayout tree) {
        return describeChange(tree) + describeCopyFrom();
    }

    public String describeChange(TranslationLayout tree) {
        // The binding is looked up by name and type in the layout passed in. When none is found,
        // the path is shown as <unknown> instead of failing.
        Change message = tree.findRefBinding(reference.getName(), reference.getType());
        String messagePath = message == null ? "<unknown>" : ("/" + message.getPath());
        return describeChangeType() + " " + describeReference(reference.getType()) + " " + messagePath;
    }

    private String describeCopyFrom() {
        if (copyFrom == null) {
            return "";
        }
        return " from /" + copyFrom.getPath() + ":" + copyRevision;
    }

    private String describeChangeType() {
        // UPDATE reads as Replaced because an update is written as a delete plus a create. A
        // change type with no verb here throws.
        switch (changeType) {
            case CREATION:
                return "Created";
            case DELETION:
                return "Deleted";
            case UPDATE:
                return "Replaced";
            default:
                throw new UnsupportedOperationException();
        }
    }

    private String describeReference(ReferenceType type) {
        // Only the three reference kinds have words; any other type throws
        // UnsupportedOperationException.
        switch (type) {
            case BRANCH:
                return "branch";
            case TAG:
                return "tag";
            case SHELF:
                return "shelf";
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public String formatIdent(IdentFormatter identFormatter) {
        // A missing author is passed on as null instead of being formatted.
        if (authorIdent == null) {
            return null;
        }
        return identFormatter.format(authorIdent);
    }

    @Override
    public Date getDate() {
        return commitDate;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ReferenceChangeSvnCommitInfo that = (ReferenceChangeSvnCommitInfo) o;

        if (copyRevision != that.copyRevision)
            return false;
        if (authorIdent != null ? !authorIdent.equals(that.authorIdent) : that.authorIdent != null)
            return false;
        if (changeType != that.changeType)
            return false;
        if (commitDate != null ? !commitDate.equals(that.commitDate) : that.commitDate != null)
            return false;
        if (copyFrom != null ? !copyFrom.equals(that.copyFrom) : that.copyFrom != null)
            return false;
        //noinspection RedundantIfStatement
        if (reference != null ? !reference.equals(that.reference) : that.reference != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. The long revision is folded into an int by xoring its
        // high and low halves.
        int result = changeType != null ? changeType.hashCode() : 0;
        result = 31 * result + (reference != null ? reference.hashCode() : 0);
        result = 31 * result + (authorIdent != null ? authorIdent.hashCode() : 0);
        result = 31 * result + (commitDate != null ? commitDate.hashCode() : 0);
        result = 31 * result + (copyFrom != null ? copyFrom.hashCode() : 0);
        result = 31 * result + (int) (copyRevision ^ (copyRevision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("GsReferenceChangeSvnCommitInfo");
        sb.append("{changeType=").append(changeType);
        sb.append(", commitDate=").append(commitDate);
        sb.append(", authorIdent=").append(authorIdent);
        sb.append(", reference=").append(reference);
        sb.append(", copyFrom=").append(copyFrom);
        sb.append("@").append(copyRevision);
        sb.append('}');
        return sb.toString();
    }
}
