package org.tmatesoft.translator.commit.svn;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.commit.ConvertedNode;
import org.tmatesoft.translator.mapping.GitRefMapping;

/**
 * The author of a revision that creates, deletes or replaces a ref's directory: the author of the
 * commit it stands at, or none.
 */
public final class AuthorResolver {

    public static final AuthorResolver INSTANCE = new AuthorResolver();

    private AuthorResolver() {
    }

    public PersonIdent forCreation(GitRefMapping reference, ConvertedNode node) {
        return node == null ? null : node.getAuthorIdent();
    }

    public PersonIdent forDeletion(GitRefMapping reference, ConvertedNode node) {
        return node == null ? null : node.getAuthorIdent();
    }

    public PersonIdent forUpdate(GitRefMapping reference, ConvertedNode oldNode, ConvertedNode newNode) {
        return forCreation(reference, newNode);
    }
}
