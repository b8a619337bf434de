/*
 * Gives named, typed access to translator options on top of one RepositoryConfig. Each option maps
 * to a ConfigKey, and per-location options map to that key's form for a subsection the caller
 * names. The factories open the project or repository config file as FileConfig storage, with the
 * process's base directory as the working directory. Values come from the file only after
 * loadConfig, and changes reach it only through saveConfig. Per-location flag getters look first
 * at the subsection key, then at the top-level key, then at a fixed default. Setters that go
 * through the private helpers remove the key when given null.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.sync.Direction;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UserHookException;

public class TranslatorSettings {

    /**
     * The final fallback for isEnabled when neither the subsection key nor the top-level key is
     * set.
     */
    private static final boolean enabledByDefault = true;

    public static TranslatorSettings forProject(ProcessConfig config) {
        File configFile = config.getProjectConfigFile();
        File baseDir = config.getBaseDir();
        return new TranslatorSettings(RepositoryConfig.openFileConfig(configFile, baseDir));
    }

    public static TranslatorSettings forRepository(ProcessConfig config) {
        File configFile = config.getRepositoryConfigFile();
        File baseDir = config.getBaseDir();
        return new TranslatorSettings(RepositoryConfig.openFileConfig(configFile, baseDir));
    }

    private final RepositoryConfig myConfig;

    public TranslatorSettings(RepositoryConfig config) {
        myConfig = config;
    }

    public RepositoryConfig getConfig() {
        return myConfig;
    }

    public File getConfigFile() {
        return getConfig().getConfigFile();
    }

    public void loadConfig() {
        getConfig().load();
    }

    public void reloadConfig() {
        getConfig().reloadFromText();
    }

    public void saveConfig() {
        getConfig().save();
    }

    public File getWorkingDir() {
        return getConfig().getBaseDir();
    }

    public boolean isForce() {
        return getBoolean(ConfigKey.FORCE, false);
    }

    @NotNull
    public List getPaths() {
        // Empty, never null, when the key is absent; the values are trimmed.
        return myConfig.getStringList(ConfigKey.PATHS);
    }

    /**
     * Logs problems and returns null when the key is absent; getRequiredSvnDir throws instead.
     */
    public File getSvnDir() {
        return getFile(ConfigKey.SVN_DIR);
    }

    /**
     * @throws TranslatorException if the option is missing.
     */
    public File getRequiredSvnDir() {
        return getFile(ConfigKey.SVN_DIR, true);
    }

    public File getActiveConfig() {
        return getFile(ConfigKey.ACTIVE_CONFIG);
    }
    
    /**
     * @throws TranslatorException if the option is missing.
     */
    public File getRequiredActiveConfig() {
        return getFile(ConfigKey.ACTIVE_CONFIG, true);
    }

    /**
     * @return the eolMode, AUTO if it's not set, or null if it's an unknown string
     */
    public ConfigMode getEolMode() {
        String eolMode = getString(ConfigKey.EOL_MODE);
        if (eolMode == null) {
            return ConfigMode.AUTO;
        }
        // Returns eol-mode corresponding to a valid value
        for (ConfigMode mode : ConfigMode.values()) {
            // Both sides are lower-cased before comparing, so the case of the stored value does
            // not matter.
            if (mode.getValue().toLowerCase().equals(eolMode.toLowerCase())) {
                return mode;
            }
        }
        // Returns null when eol-mode is written in an invalid way 
        return null;
    }

    /**
     * AUTO is written as an absent key because getEolMode reads an absent key as AUTO, so the two
     * round-trip.
     */
    public void setEolMode(ConfigMode eolMode) {
        if (eolMode == null || eolMode == ConfigMode.AUTO) {
            unset(ConfigKey.EOL_MODE);
        } else {
            setString(ConfigKey.EOL_MODE, eolMode.getValue());
        }
    }

    /**
     * The subsections of MAIN that are translation locations: all but the daemon's settings.
     */
    @NotNull
    public Set getSectionNames() {
        // Copied into a LinkedHashSet, so removing the daemon subsection does not touch the set
        // the config returned, and the order is kept.
        final Set names = new LinkedHashSet(getSubsections(ConfigSection.MAIN));
        names.remove(DaemonSettings.SUBSECTION);
        return names;
    }

    /**
     * Removes every location subsection of MAIN together with all its keys; the daemon subsection
     * stays.
     */
    public void clearSections() {
        for (Object name : getSectionNames()) {
            getConfig().unsetSection(ConfigSection.MAIN, (String) name);
        }
    }

    /**
     * Unlike getSectionNames, this counts every subsection of MAIN, the daemon's included, so a
     * file holding only daemon settings passes.
     */
    public Set requireSection() throws TranslatorException {
        Set names = getSubsections(ConfigSection.MAIN);
        if (names.isEmpty()) {
            throw UserHookException.create("Section %s is missing in '%s'.",
                    ConfigSection.MAIN, getConfig().getConfigFile());
        }
        return names;
    }

    /**
     * Returns an empty string, not null, when no label is set.
     */
    public String getLabel(String sectionName) {
        return getString(ConfigKey.LABEL.forSubsection(sectionName), "");
    }

    /**
     * Returns null when the key is absent; a relative stored path comes back resolved against the
     * working directory.
     */
    public File getGitDir(String sectionName) {
        return getFile(ConfigKey.REPOSITORY.forSubsection(sectionName));
    }

    public File getRequiredGitDir(String sectionName) {
        return getFile(ConfigKey.REPOSITORY.forSubsection(sectionName), true);
    }

    public String getName(String sectionName) {
        return getString(ConfigKey.NAME.forSubsection(sectionName));
    }

    public String getShelves(String sectionName) {
        return getString(ConfigKey.SHELVES.forSubsection(sectionName));
    }

    public String getTrunk(String sectionName) {
        return getString(ConfigKey.TRUNK.forSubsection(sectionName));
    }

    public String getTag(String sectionName) {
        return getString(ConfigKey.TAG.forSubsection(sectionName));
    }

    public String getBranch(String sectionName) {
        return getString(ConfigKey.BRANCH.forSubsection(sectionName));
    }

    public File getAuthorsFile() {
        return getFile(ConfigKey.AUTHORS_FILE);
    }

    public File getDefaultRef(String sectionName) {
        return getFile(ConfigKey.DEFAULT_REF.forSubsection(sectionName));
    }

    public String getPathEncoding(String sectionName) {
        // Returns PathEncoding.DEFAULT when the subsection has no value.
        return getString(ConfigKey.PATH_ENCODING.forSubsection(sectionName), PathEncoding.DEFAULT);
    }

    /**
     * Presence is checked with getString first, because getBoolean on an absent subsection key
     * would return its own default and hide the top-level key. With top-level strict = true and no
     * subsection value, the result is true; a subsection value of false gives false. The flag
     * getters below follow the same steps.
     */
    public boolean isStrict(String sectionName) {
        if (getString(ConfigKey.STRICT.forSubsection(sectionName)) != null) {
            return getBoolean(ConfigKey.STRICT.forSubsection(sectionName), false);
        }
        return getBoolean(ConfigKey.STRICT, false);
    }

    public boolean isCached(String sectionName) {
        if (getString(ConfigKey.CACHED.forSubsection(sectionName)) != null) {
            return getBoolean(ConfigKey.CACHED.forSubsection(sectionName), true);
        }
        return getBoolean(ConfigKey.CACHED, true);
    }

    public boolean isReadOnly(String sectionName) {
        if (getString(ConfigKey.READ_ONLY.forSubsection(sectionName)) != null) {
            return getBoolean(ConfigKey.READ_ONLY.forSubsection(sectionName), true);
        }
        return getBoolean(ConfigKey.READ_ONLY, true);
    }

    public boolean isVerbose(String sectionName) {
        if (getString(ConfigKey.VERBOSE.forSubsection(sectionName)) != null) {
            return getBoolean(ConfigKey.VERBOSE.forSubsection(sectionName), false);
        }
        return getBoolean(ConfigKey.VERBOSE, false);
    }

    /**
     * The same lookup as isStrict, with enabledByDefault as the final fallback.
     */
    public boolean isEnabled(String sectionName) {
        if (getString(ConfigKey.ENABLED.forSubsection(sectionName)) != null) {
            return getBoolean(ConfigKey.ENABLED.forSubsection(sectionName), true);
        }
        return getBoolean(ConfigKey.ENABLED, enabledByDefault);
    }

    /**
     * These setters write only the subsection key, so the value overrides the top-level key for
     * that location alone.
     */
    public void setStrict(String sectionName, boolean value) {
        setBoolean(ConfigKey.STRICT.forSubsection(sectionName), value);
    }

    public void setCached(String sectionName, boolean value) {
        setBoolean(ConfigKey.CACHED.forSubsection(sectionName), value);
    }

    public void setReadOnly(String sectionName, boolean value) {
        setBoolean(ConfigKey.READ_ONLY.forSubsection(sectionName), value);
    }

    public void setVerbose(String sectionName, boolean value) {
        setBoolean(ConfigKey.VERBOSE.forSubsection(sectionName), value);
    }

    public void setEnabled(String sectionName, boolean value) {
        setBoolean(ConfigKey.ENABLED.forSubsection(sectionName), value);
    }

    /**
     * Replaces the top-level JVM options with one fixed string; per-subsection options are not
     * changed.
     */
    public void disableJvmOptions() {
        setJvmOptions("-Xint -noverify -Djava.awt.headless=true");
    }

    /**
     * Appends to the multi-valued key; earlier paths and duplicates stay.
     */
    public void addPath(String path) {
        myConfig.appendString(ConfigKey.PATHS, path);
    }
    
    public void setJvmOptions(String options) {
        myConfig.setString(ConfigKey.JVM_OPTIONS, options);
    }

    /**
     * Zero or a negative value removes the key, and getMinimalRevision reads a missing key as -1. So any
     * non-positive value reads back as -1.
     */
    public void setMinimalRevision(String sectionName, long value) {
        if (value <= 0) {
            unset(ConfigKey.MINIMAL_REVISION.forSubsection(sectionName));
        } else {
            setLong(ConfigKey.MINIMAL_REVISION.forSubsection(sectionName), value);
        }
    }

    public boolean isAutoCrlf() {
        return getBoolean(ConfigKey.AUTO_CRLF, true);
    }

    public void setAutoCrlf(boolean autoCrlf) {
        setBoolean(ConfigKey.AUTO_CRLF, autoCrlf);
    }

    /**
     * Null removes the key instead of writing a value.
     */
    public void setLineMode(Direction direction) {
        if (direction == null) {
            unset(ConfigKey.LINE_MODE);
            return;
        }
        setString(ConfigKey.LINE_MODE, direction.getValue());
    }

    /**
     * When the key is absent, null is passed to Direction.fromValue.
     */
    public Direction getLineMode() {
        return Direction.fromValue(getString(ConfigKey.LINE_MODE));
    }

    public void setForce(boolean value) {
        setBoolean(ConfigKey.FORCE, value);
    }

    /**
     * Stored relative to the working directory when the directory lies under it, and absolute
     * otherwise; null removes the key.
     */
    public void setSvnDir(File svnDir) {
        setRelativeFile(ConfigKey.SVN_DIR, svnDir);
    }

    public void setActiveConfig(File file) {
        setRelativeFile(ConfigKey.ACTIVE_CONFIG, file);
    }

    /**
     * setActiveConfigRelative below does the same as setActiveConfig.
     */
    public void setActiveConfigAbsolute(File file) {
        setAbsoluteFile(ConfigKey.ACTIVE_CONFIG, file);
    }

    public void setActiveConfigRelative(File file) {
        setRelativeFile(ConfigKey.ACTIVE_CONFIG, file);
    }

    public void setLabel(String sectionName, String label) {
        setString(ConfigKey.LABEL.forSubsection(sectionName), label);
    }

    /**
     * Only the separators change; the path is stored as given. getGitDir later resolves a relative
     * one against the working directory. Null removes the key.
     */
    public void setGitDir(String sectionName, String dirPath) {
        if (dirPath != null) {
            dirPath = dirPath.replace(File.separatorChar, '/');
        }
        setString(ConfigKey.REPOSITORY.forSubsection(sectionName), dirPath);
    }

    /**
     * setGitDirAbsolute always stores an absolute path with '/' separators; setGitDirRelative
     * stores a relative one only when dir lies under the working directory.
     */
    public void setGitDirAbsolute(String sectionName, File dir) {
        setAbsoluteFile(ConfigKey.REPOSITORY.forSubsection(sectionName), dir);
    }

    public void setGitDirRelative(String sectionName, File dir) {
        setRelativeFile(ConfigKey.REPOSITORY.forSubsection(sectionName), dir);
    }

    public void setName(String sectionName, String name) {
        setString(ConfigKey.NAME.forSubsection(sectionName), name);
    }

    public void setShelves(String sectionName, String shelves) {
        setString(ConfigKey.SHELVES.forSubsection(sectionName), shelves);
    }

    public void setTrunk(String sectionName, String trunk) {
        setString(ConfigKey.TRUNK.forSubsection(sectionName), trunk);
    }

    public void setTag(String sectionName, String tag) {
        setString(ConfigKey.TAG.forSubsection(sectionName), tag);
    }

    public void setBranch(String sectionName, String branch) {
        setString(ConfigKey.BRANCH.forSubsection(sectionName), branch);
    }

    /**
     * Stored verbatim, unlike setAuthorsFile(File), which stores a relative path when it can.
     */
    public void setAuthorsFile(String path) {
        setString(ConfigKey.AUTHORS_FILE, path);
    }

    public void setAuthorsFile(File target) {
        setRelativeFile(ConfigKey.AUTHORS_FILE, target);
    }

    public void setDefaultRef(String sectionName, String path) {
        setString(ConfigKey.DEFAULT_REF.forSubsection(sectionName), path);
    }

    public void setPathEncoding(String sectionName, String value) {
        setString(ConfigKey.PATH_ENCODING.forSubsection(sectionName), value);
    }

    public void setDefaultRefAbsolute(String sectionName, File file) {
        setAbsoluteFile(ConfigKey.DEFAULT_REF.forSubsection(sectionName), file);
    }

    public void setDefaultRefRelative(String sectionName, File file) {
        setRelativeFile(ConfigKey.DEFAULT_REF.forSubsection(sectionName), file);
    }

    /**
     * Checks only that the raw top-level value exists, so an empty value counts as set here even
     * though getJvmOptions returns an empty list for it.
     */
    public boolean hasJvmOptions() {
        return myConfig.getString(ConfigKey.JVM_OPTIONS) != null;
    }

    /**
     * The top-level value split into arguments, with empty ones dropped; the list is unmodifiable
     * and never null.
     */
    public List getJvmOptions() {
        return myConfig.getParsedList(ConfigKey.JVM_OPTIONS);
    }
    
    /**
     * @return true if jvm options are defined for a given subsection
     */
    public boolean hasJvmOptions(String sectionName) {
        return myConfig.getString(ConfigKey.JVM_OPTIONS.forSubsection(sectionName)) != null;
    }

    /**
     * Reads only the subsection value, with no fallback to the top-level options.
     */
    public List getJvmOptions(String sectionName) {
        return myConfig.getParsedList(ConfigKey.JVM_OPTIONS.forSubsection(sectionName));
    }
    
    public long getMinimalRevision(String sectionName) {
        return getLong(ConfigKey.MINIMAL_REVISION.forSubsection(sectionName), -1);
    }

    //------------------------------------------------------------------
    // Get methods for RepositoryConfig
    //------------------------------------------------------------------

    private File getFile(ConfigKey key) {
        // Uses RepositoryConfig's non-required lookup, which logs a TranslatorException and
        // returns null instead of throwing.
        return myConfig.getFile(key);
    }

    private File getFile(ConfigKey key, boolean required) {
        // Passes no default, so required true makes a missing key throw.
        return myConfig.getFile(key, null, required);
    }

    private String getString(ConfigKey key) {
        return myConfig.getString(key);
    }

    private String getString(ConfigKey key, String defaultValue) {
        // A non-null defaultValue is returned when the key is absent.
        return myConfig.getString(key, defaultValue);
    }

    private long getLong(ConfigKey key, long defaultValue) {
        return myConfig.getLong(key, defaultValue);
    }

    private boolean getBoolean(ConfigKey key, boolean defaultValue) {
        return myConfig.getBoolean(key, defaultValue);
    }

    private void unset(ConfigKey key) {
        myConfig.unsetValue(key);
    }

    private Set getSubsections(ConfigSection section) {
        // Never null; an absent MAIN section gives an empty set.
        return myConfig.getSubsections(section);
    }
    
    /**
     * Null removes the key, so callers can clear a path by passing null; otherwise
     * RepositoryConfig chooses between the relative and absolute forms.
     */
    private void setRelativeFile(ConfigKey key, File file) {
        if (file == null) {
            myConfig.unsetValue(key);
        } else {
            myConfig.setRelativeFile(key, file);
        }
    }

    private void setAbsoluteFile(ConfigKey key, File file) {
        if (file == null) {
            myConfig.unsetValue(key);
        } else {
            myConfig.setAbsoluteFile(key, file);
        }
    }

    /**
     * Null removes the key, which is how setName(section, null) and the other string setters clear
     * an option.
     */
    private void setString(ConfigKey key, String value) {
        if (value == null) {
            myConfig.unsetValue(key);
        } else {
            myConfig.setString(key, value);
        }
    }

    /**
     * Primitive values cannot be null, so this and setBoolean write directly.
     */
    private void setLong(ConfigKey key, long value) {
        myConfig.setLong(key, value);
    }

    private void setBoolean(ConfigKey key, boolean value) {
        myConfig.setBoolean(key, value);
    }

}
