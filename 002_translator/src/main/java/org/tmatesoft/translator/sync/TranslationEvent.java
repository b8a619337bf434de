/*
 * Event pairing a translation detail with the Git location it concerns; the location is stored as
 * the EventObject source.
 */
package org.tmatesoft.translator.sync;

import java.util.EventObject;

import com.gitlib.internal.core.model.EventDetail;

/**
 * Event whose source is always a GitLocation, so getRepository can cast getSource back to it.
 */
public class TranslationEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private EventDetail detail;

    public TranslationEvent(GitLocation source, EventDetail detail) {
        super(source);
        this.detail = detail;
    }

    public GitLocation getRepository() {
        return (GitLocation) getSource();
    }

    public EventDetail getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        if (detail != null) {
            sb.append(detail);
            sb.append(", ");
        }

        final GitLocation repo = (GitLocation) getSource();
        if (repo != null) {
            sb.append("location: ");
            sb.append(repo.getGitDir());
        }
        return sb.toString();
    }
}
