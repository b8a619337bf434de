package lib.core.base.engine.model.authors;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * Makes the Git identity of a Subversion revision's author.
 */
public interface AuthorResolver {

    PersonIdent createIdent(String svnAuthor, String branchName, Date timestamp);
}
