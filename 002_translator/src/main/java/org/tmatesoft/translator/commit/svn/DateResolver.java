package org.tmatesoft.translator.commit.svn;

import java.util.Date;

import org.tmatesoft.translator.commit.ConvertedNode;
import org.tmatesoft.translator.mapping.GitRefMapping;

/**
 * The date of a revision that creates, deletes or replaces a ref's directory: the date of the
 * commit it stands at, or null for the time of the revision.
 */
public final class DateResolver {

    public static final DateResolver INSTANCE = new DateResolver();

    private DateResolver() {
    }

    public Date forCreation(GitRefMapping reference, ConvertedNode node) {
        return node == null ? null : node.getDate();
    }

    public Date forDeletion(GitRefMapping reference, ConvertedNode node) {
        return node == null ? null : node.getDate();
    }

    public Date forUpdate(GitRefMapping reference, ConvertedNode oldNode, ConvertedNode newNode) {
        return forCreation(reference, newNode);
    }
}
