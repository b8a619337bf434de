/*
 * Callback that receives an SVNRepository; DEFAULT is one shared NoopRepositoryVisitor instance.
 */
package app.rebase;

import org.tmatesoft.svn.core.io.SVNRepository;

public interface RepositoryHandler {

  RepositoryHandler DEFAULT = new NoopRepositoryVisitor();

  void visit(SVNRepository repository);

}
