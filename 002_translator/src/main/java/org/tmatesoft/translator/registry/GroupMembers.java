package org.tmatesoft.translator.registry;

import java.io.File;

import org.tmatesoft.translator.registration.RegistrationStore;
import org.tmatesoft.translator.sync.RepositoryId;

/**
 * The entries of one registry group: one per key, and a copy of each repository's store.
 */
public class GroupMembers {

    private final RegistryGroup group;

    public GroupMembers(RegistryGroup group) {
        this.group = group;
    }

    public RegistryKeyEntry getKeyEntry(String keyId) {
        return new RegistryKeyEntry(new File(group.getDirectory(), "keys/" + keyId), keyId);
    }

    public RegistrationStore getRepositoryStore(RepositoryId repositoryId) {
        return RegistrationStore.open(new File(group.getDirectory(), "repositories/" + repositoryId), repositoryId);
    }
}
