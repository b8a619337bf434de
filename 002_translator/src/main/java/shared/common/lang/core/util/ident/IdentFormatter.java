package shared.common.lang.core.util.ident;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * Turns a Git author into a Subversion author name.
 */
public interface IdentFormatter {

    String format(PersonIdent ident);
}
