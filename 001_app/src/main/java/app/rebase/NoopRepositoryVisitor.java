/*
 * Repository handler whose visit does nothing with the given repository.
 */
package app.rebase;

import org.tmatesoft.svn.core.io.SVNRepository;

final class NoopRepositoryVisitor implements RepositoryHandler {
    public void visit(SVNRepository repository) {

    }
}
