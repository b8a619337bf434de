package lib.core.base.engine.model.users.mapping;

/**
 * A user mapping that remembers what another one gave; the present code asks nothing of it.
 */
public class CachingUserMapper {

    public CachingUserMapper(SessionUserMapper mapper) {
    }
}
