/*
 * Reads and writes one repository's registration data through a RepositoryConfig opened with
 * openEncryptedConfig. Callers load before reading, change values through the setters and then
 * save, which stamps the first-start date once. Top-level values live in the "registration"
 * section, and each key's values live in a "key" section under that key's id. Per-key getters
 * rebuild typed values from those stored texts, and update and copyKey merge another store's data
 * into this one. expectedId lets isValid spot a store that belongs to another repository.
 */
package org.tmatesoft.translator.registration;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.translator.config.ConfigKey;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.license.SupportedVersions;
import org.tmatesoft.translator.registry.RegistryGroup;
import org.tmatesoft.translator.sync.Direction;
import org.tmatesoft.translator.sync.RepositoryId;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The registration data of one repository, in an encrypted config file: the repository id, the
 * keys installed with their values, install dates and chosen limits, the active key and the
 * registry groups the repository joined. Keys are named by their id, which the licence checks
 * call the url.
 */
public class RegistrationStore {

    private static final String MAIN = "registration";
    /**
     * The section of every per-key value; keyOf uses the key's id as the subsection, so each
     * installed key has its own group of names.
     */
    private static final String KEY = "key";
    private static final ConfigKey REPOSITORY_ID = ConfigKey.create(MAIN, null, "repository");
    private static final ConfigKey INSTALLED_KEY = ConfigKey.create(MAIN, null, "key");
    private static final ConfigKey KEYS = ConfigKey.create(MAIN, null, "keys");
    private static final ConfigKey GROUPS = ConfigKey.create(MAIN, null, "registry");
    private static final ConfigKey FIRST_START = ConfigKey.create(MAIN, null, "firstStart");
    private static final ConfigKey CREATED = ConfigKey.create(MAIN, null, "created");
    private static final ConfigKey CREATED_REVISION = ConfigKey.create(MAIN, null, "createdRevision");
    /**
     * The section used by recordSync, with the translation root's path as its subsection.
     */
    private static final String SYNC = "sync";
    private static final String INSTALLED = "installed";
    private static final String COMMITTERS = "committers";
    private static final String REPOSITORIES = "repositories";
    /**
     * Supported versions are stored as pairs of these two names, written by setPair and read back
     * by getRegistrations.
     */
    private static final String VERSION_MAJOR = "versionMajor";
    private static final String VERSION_MINOR = "versionMinor";

    private final RepositoryConfig config;
    /**
     * Null for the repository's own store; isValid skips the comparison then.
     */
    private final RepositoryId expectedId;

    /**
     * A registry keeps one store per repository, named by the repository id it expects; the
     * repository's own store expects none.
     */
    public static RegistrationStore open(File file, RepositoryId expectedId) {
        return new RegistrationStore(RepositoryConfig.openEncryptedConfig(file, file.getParentFile()), expectedId);
    }

    private RegistrationStore(RepositoryConfig config, RepositoryId expectedId) {
        this.config = config;
        this.expectedId = expectedId;
    }

    public void load() throws TranslatorException {
        config.load();
    }

    /**
     * The first save records the first start date.
     */
    public void save() throws TranslatorException {
        // The check keeps the date of the earliest save. setDate runs before config.save, so the
        // stamp goes out in the same save.
        if (getFirstStartDate() == null) {
            config.setDate(FIRST_START, new Date());
        }
        config.save();
    }

    public boolean isValid() {
        final RepositoryId id = getRepositoryId();
        // A store with no recorded id, or one that expects none, counts as valid, and only two
        // different ids fail. For example, expecting id A while the file holds B gives false.
        return expectedId == null || id == null || expectedId.equals(id);
    }

    public RepositoryId getRepositoryId() {
        final String id = config.getString(REPOSITORY_ID);
        return id == null ? null : RepositoryId.fromString(id);
    }

    public void setRepositoryId(RepositoryId id) {
        // Stored as text and parsed back with fromString in getRepositoryId.
        config.setString(REPOSITORY_ID, id.toString());
    }

    public String getInstalledKeyId() {
        return config.getString(INSTALLED_KEY);
    }

    /**
     * Null clears the active key.
     */
    public void setInstalledKeyId(String k) {
        if (k == null) {
            config.unsetValue(INSTALLED_KEY);
        } else {
            config.setString(INSTALLED_KEY, k);
        }
    }

    /**
     * The key to make active when none is: the one installed last, or null.
     */
    public String getDefaultKeyId() {
        final List<String> keys = getKeyIds();
        // Takes the last id of the list that setRegistrationKey and copyKey append to, so with [a,
        // b] it gives b.
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    @SuppressWarnings("unchecked")
    public List<String> getKeyIds() {
        return config.getStringList(KEYS);
    }

    public boolean hasKey(String k) {
        // Reads the whole id list from the config on each call.
        return getKeyIds().contains(k);
    }

    public Date getFirstStartDate() {
        return config.getDate(FIRST_START);
    }

    /**
     * Records the key's values and makes it the active key.
     */
    public void setRegistrationKey(RegistrationInfo key) throws TranslatorException {
        final String k = key.getKeyId();
        // Every value of the key is written under its id, including type and signature, which
        // isTrial and getSupportedRepositoryId read back later. Values already stored for this id
        // but absent from the key are left in place.
        for (Map.Entry<String, String> value : key.getValues().entrySet()) {
            if (value.getValue() != null) {
                config.setString(keyOf(k, value.getKey()), value.getValue());
            }
        }
        // Cleared first because the loop below writes one pair per supported version, and pairs
        // left from an earlier install of the same key would otherwise stay.
        config.unsetValue(keyOf(k, VERSION_MAJOR));
        config.unsetValue(keyOf(k, VERSION_MINOR));
        try {
            final SupportedVersions versions = key.getSupportedVersions();
            if (versions != null) {
                for (RegistrationNumber version : versions.getVersions()) {
                    config.setPair(keyOf(k, VERSION_MAJOR), keyOf(k, VERSION_MINOR), version);
                }
            }
        } catch (RegistrationException e) {
            // A malformed versions value aborts here, after the other values are already set in
            // the config but before the id is listed or made active.
            throw TranslatorException.wrap(e);
        }
        // Keeps each id in the list once, so reinstalling a key leaves its place, and
        // getDefaultKeyId's choice, unchanged.
        if (!hasKey(k)) {
            config.appendString(KEYS, k);
        }
        setInstalledKeyId(k);
    }

    public void setInstallDate(String k, Date date) {
        config.setDate(keyOf(k, INSTALLED), date);
    }

    public void setCommittersLimit(String k, int limit) {
        config.setInt(keyOf(k, COMMITTERS), limit);
    }

    public int getCommittersLimit(String k) {
        // -1 when no committers limit was recorded for the key; getRepositoriesLimit uses the same
        // default.
        return config.getInt(keyOf(k, COMMITTERS), -1);
    }

    public void setRepositoriesLimit(String k, int limit) {
        config.setInt(keyOf(k, REPOSITORIES), limit);
    }

    public int getRepositoriesLimit(String k) {
        return config.getInt(keyOf(k, REPOSITORIES), -1);
    }

    public boolean isTrial(String k) {
        // Reads the stored type text, so it works for any key in the store, not only the active
        // one.
        return RegistrationInfo.TRIAL.equals(config.getString(keyOf(k, RegistrationInfo.TYPE)));
    }

    /**
     * A trial starts when it is installed.
     */
    public Date getTrialStartDate(String k) {
        // Non-trial keys give null, and so does a trial whose install date was never recorded.
        return isTrial(k) ? config.getDate(keyOf(k, INSTALLED)) : null;
    }

    public SupportedVersions getSupportedVersions(String k) throws TranslatorException {
        final List<RegistrationNumber> versions = config.getRegistrations(keyOf(k, VERSION_MAJOR), keyOf(k, VERSION_MINOR));
        // No stored pairs reads as null, the same result RegistrationInfo.getSupportedVersions
        // gives for a key that sets no versions.
        return versions.isEmpty() ? null : new SupportedVersions(versions);
    }

    public RepositoryId getSupportedRepositoryId(String k) {
        final String signature = config.getString(keyOf(k, RegistrationInfo.SIGNATURE));
        return signature == null ? null : RepositoryId.fromString(signature);
    }

    public Date getExpirationDate(String k) throws TranslatorException {
        try {
            // getKey rebuilds a RegistrationInfo from the stored texts, so the date is parsed
            // again on each call and a malformed one surfaces here, wrapped.
            return getKey(k).getExpirationDate();
        } catch (RegistrationException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public Date getUpgradeUntilDate(String k) throws TranslatorException {
        try {
            return getKey(k).getFreeUpgradesDate();
        } catch (RegistrationException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public List<RegistryGroup> getRegistryGroups() {
        final List<RegistryGroup> groups = new ArrayList<RegistryGroup>();
        for (Object group : config.getStringList(GROUPS)) {
            // Each group is stored as its toString text and rebuilt from that text as a file path;
            // setRegistryGroup compares the same text to avoid duplicates.
            groups.add(new RegistryGroup(new File((String) group)));
        }
        return groups;
    }

    public void setRegistryGroup(RegistryGroup group) {
        if (!config.getStringList(GROUPS).contains(group.toString())) {
            config.appendString(GROUPS, group.toString());
        }
    }

    /**
     * Takes the other store's repository id, keys, active key and groups; its values win.
     */
    public void update(RegistrationStore other) {
        final RepositoryId id = other.getRepositoryId();
        // A missing id in the other store leaves this store's id in place.
        if (id != null) {
            setRepositoryId(id);
        }
        for (String k : other.getKeyIds()) {
            copyKey(other, k);
        }
        // Set after the keys are copied, so the active id names a key that this store now lists.
        if (other.getInstalledKeyId() != null) {
            setInstalledKeyId(other.getInstalledKeyId());
        }
        for (Object group : other.config.getStringList(GROUPS)) {
            // Groups are merged without duplicates by comparing their stored texts.
            if (!config.getStringList(GROUPS).contains(group)) {
                config.appendString(GROUPS, (String) group);
            }
        }
    }

    /**
     * Takes key k with all its values from the other store.
     */
    public void copyKey(RegistrationStore other, String k) {
        // Built only to learn the section name that holds per-key values.
        final ConfigKey anyValue = keyOf(k, RegistrationInfo.ID);
        // Copies every name in key k's own subsection as a string list, overwriting same-named
        // values here and leaving other names of k in this store as they were.
        for (Object value : other.config.getNames(anyValue.getSection(), k)) {
            config.setStringList((ConfigKey) value, other.config.getStringList((ConfigKey) value));
        }
        if (!hasKey(k)) {
            config.appendString(KEYS, k);
        }
    }

    private RegistrationInfo getKey(String k) {
        final ConfigKey anyValue = keyOf(k, RegistrationInfo.ID);
        final Map<String, String> values = new TreeMap<String, String>();
        // Collects each stored name of key k into a map by its bare name, the same names that
        // RegistrationInfo's constants use.
        for (Object value : config.getNames(anyValue.getSection(), k)) {
            values.put(((ConfigKey) value).getName(), config.getString((ConfigKey) value));
        }
        return new RegistrationInfo(values);
    }

    private static ConfigKey keyOf(String k, String name) {
        // Every per-key value is addressed by the "key" section, the key's id and the value's
        // name, so two keys never share a value.
        return ConfigKey.create(KEY, k, name);
    }

    /**
     * When the translation was first installed; null before.
     */
    public Date getCreated() {
        return config.getDate(CREATED);
    }

    public void setCreatedDate(Date date) {
        config.setDate(CREATED, date);
    }

    /**
     * The Subversion revision at the first install.
     */
    public void setRevision(long revision) {
        config.setLong(CREATED_REVISION, revision);
    }

    /**
     * Records the direction in which a translation root was first filled.
     */
    public void recordSync(String path, Direction direction) {
        // The path becomes the subsection, so each translation root keeps its own direction value.
        config.setString(ConfigKey.create(SYNC, path, "direction"), direction.getValue());
    }
}
