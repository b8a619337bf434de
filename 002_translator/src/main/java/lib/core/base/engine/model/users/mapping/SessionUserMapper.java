package lib.core.base.engine.model.users.mapping;

import lib.core.base.engine.model.RepositorySession;

/**
 * The mapping of Subversion users to Git identities that a session keeps; the present code asks
 * nothing of it.
 */
public class SessionUserMapper {

    public SessionUserMapper(RepositorySession session) {
    }
}
