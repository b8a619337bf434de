package org.tmatesoft.translator.registry;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.tmatesoft.translator.config.ConfigKey;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.registration.RegistrationInfo;
import org.tmatesoft.translator.registration.RegistrationStore;
import org.tmatesoft.translator.sync.RepositoryId;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A key's entry in a registry group: the repositories registered with the key, each with the
 * committers limit it chose.
 */
public class RegistryKeyEntry {

    private static final ConfigKey KEY_ID = ConfigKey.create("key", null, "id");
    private static final ConfigKey REPOSITORIES = ConfigKey.create("key", null, "repositories");

    private final RepositoryConfig config;
    private final String keyId;

    public RegistryKeyEntry(File file, String keyId) {
        this.config = RepositoryConfig.openEncryptedConfig(file, file.getParentFile());
        this.keyId = keyId;
    }

    public void load() throws TranslatorException {
        config.load();
    }

    public void save() throws TranslatorException {
        config.save();
    }

    /**
     * Valid while the entry is new or holds the key it is named after.
     */
    public boolean isValid() {
        final String id = config.getString(KEY_ID);
        return id == null || id.equals(keyId);
    }

    public void setRegistrationKey(RegistrationInfo key) {
        config.setString(KEY_ID, key.getKeyId());
    }

    /**
     * Registers the store's repository with the committers limit that the store chose for this
     * key.
     */
    public void update(RegistrationStore store) {
        final String id = store.getRepositoryId().toString();
        if (!config.getStringList(REPOSITORIES).contains(id)) {
            config.appendString(REPOSITORIES, id);
        }
        config.setInt(limitOf(id), store.getCommittersLimit(keyId));
    }

    public Set<RepositoryId> getRepositoryIds() {
        final Set<RepositoryId> ids = new LinkedHashSet<RepositoryId>();
        for (Object id : config.getStringList(REPOSITORIES)) {
            ids.add(RepositoryId.fromString((String) id));
        }
        return ids;
    }

    public int getLimit(RepositoryId id) {
        return config.getInt(limitOf(id.toString()), -1);
    }

    private static ConfigKey limitOf(String repositoryId) {
        return ConfigKey.create("repository", repositoryId, "committers");
    }
}
