/*
 * Wraps a JGit StoredConfig so that values are read and written by ConfigKey, and turns its load
 * and save failures into TranslatorException, which Lombok's @SneakyThrows lets escape without
 * throws clauses. The three static factories choose the storage class (FileConfig,
 * EncryptedFileConfig with EncryptionKeys.CONFIG, or UserFileConfig) over the same file and
 * working directory. Relative paths read or written through the file methods are resolved against
 * that working directory. Values come from disk only after load(), and changes reach the file only
 * through save(). Beyond plain values, it stores dates in one fixed text pattern, argument lists
 * split from one string, and registration numbers as two parallel multi-valued keys.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.NoSuchPaddingException;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.util.SVNUUIDGenerator;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.registration.EncryptionKeys;
import org.tmatesoft.translator.registration.RegistrationNumber;
import org.tmatesoft.translator.util.TextFormat;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UserHookException;

public class RepositoryConfig {

    /**
     * When true, the calls guarded by it print a trace of keys and values to standard output.
     */
    private static final boolean DEBUG = false;

    /**
     * Key that verifyWritable writes and then removes, to test that the file accepts a save.
     */
    private static final ConfigKey probeKey = ConfigKey.create("test", null, "readWrite");

    /**
     * Shared by getDate and setDate; the pattern has no time zone field, so text is read and
     * written in the JVM's default zone.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * Matches a whole line made of "# " followed by one or more ASCII letters or digits, and
     * captures those characters; it is visible to the package only.
     */
    static final Pattern commentPattern = Pattern.compile("^# ([0-9a-zA-Z]+)$");

    /**
     * The three factories differ only in the StoredConfig they create; verifyWritable reopens the
     * file with the same kind by checking the storage class.
     */
    public static RepositoryConfig openFileConfig(File configFile, File workingDir) {
        FileConfig storageConfig = new FileConfig(configFile, FS.DETECTED);
        return new RepositoryConfig(configFile, workingDir, storageConfig);
    }

    public static RepositoryConfig openEncryptedConfig(File configFile, File workingDir) {
        EncryptedFileConfig storageConfig = new EncryptedFileConfig(configFile, FS.DETECTED, EncryptionKeys.CONFIG);
        return new RepositoryConfig(configFile, workingDir, storageConfig);
    }

    public static RepositoryConfig openRawConfig(File configFile, File workingDir) {
        UserFileConfig storageConfig = new UserFileConfig(configFile, FS.DETECTED);
        return new RepositoryConfig(configFile, workingDir, storageConfig);
    }

    private final File configFile;
    private final File workingDir;
    private final StoredConfig storedConfig;

    private RepositoryConfig(File configFile, File workingDir, StoredConfig storedConfig) {
        this.configFile = configFile;
        this.workingDir = workingDir;
        this.storedConfig = storedConfig;
    }

    public File getConfigFile() {
        return configFile;
    }

    /**
     * I/O and syntax errors are wrapped as TranslatorException. Security and data errors go to
     * handlers that log and then always throw, so this method either completes or throws.
     */
    @SneakyThrows
    public void load() {
        try {
            storedConfig.load();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } catch (ConfigSecurityException e) {
            handleDecryptFailure(e);
        } catch (ConfigDataException e) {
            handleLoadFailure(e);
        } catch (ConfigInvalidException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Missing padding or algorithm support in the JVM becomes a message suggesting another JVM.
     * Any other GeneralSecurityException cause is logged with the file name. Every path ends by
     * throwing, and the cause is wrapped unless that message replaced it.
     */
    private void handleDecryptFailure(ConfigSecurityException e) throws TranslatorException {
        Throwable cause = e.getCause();
        if (cause instanceof NoSuchPaddingException || cause instanceof NoSuchAlgorithmException) {
            ErrorLogger.getInstance().log(cause);
            throw TranslatorException.create("Encryption failed: try to use another Java Virtual Machine");
        }
        if (cause instanceof GeneralSecurityException) {
            ErrorLogger.getInstance().log(cause,
                    "Failed to decrypt config file '%s'; skipping encrypted data", getConfigFile());
        }
        throw TranslatorException.wrap(cause);
    }

    /**
     * Logs the whole exception, then rethrows its cause wrapped, or only its message when there is
     * no cause.
     */
    private void handleLoadFailure(ConfigDataException e) throws TranslatorException {
        ErrorLogger.getInstance().log(e);
        Throwable cause = e.getCause();
        if (cause == null) {
            throw TranslatorException.create(e.getMessage());
        }
        throw TranslatorException.wrap(cause);
    }

    /**
     * Encryption failures are rethrown with the message "Failed to encrypt file" and the
     * underlying cause.
     */
    @SneakyThrows
    public void save() {
        try {
            storedConfig.save();
        } catch (ConfigSecurityException e) {
            throw TranslatorException.wrapWithMessage(e.getCause(), "Failed to encrypt file");
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Always throws; the message names the key and the config file.
     */
    @SneakyThrows
    private void failMissingOption(ConfigKey key) {
        throw UserHookException.create("Option '%s' is missing in '%s'.", key, getConfigFile());
    }

    /**
     * Serializes the current in-memory values with the default text format and parses that text
     * back into the same StoredConfig, so its contents become the round-tripped form; nothing is
     * read from disk.
     */
    @SneakyThrows
    public void reloadFromText() {
        ConfigWriter writer = new ConfigWriter(storedConfig, TextFormat.getDefault());
        String text = writer.toText();
        try {
            storedConfig.fromText(text);
        } catch (ConfigInvalidException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public String toText() {
        return new ConfigWriter(storedConfig, TextFormat.getDefault()).toText();
    }

    public String getString(ConfigKey key) {
        return getString(key, null);
    }

    public String getString(ConfigKey key, boolean required) {
        return getString(key, null, required);
    }

    /**
     * Calls the non-required variant, which does not reach the missing-option failure; any
     * TranslatorException that still escapes is logged and null is returned.
     */
    public String getString(ConfigKey key, String defaultValue) {
        try {
            // the exception is thrown sneakily; this lets the catch below compile
            if (false) {
                throw (TranslatorException) null;
            }
            return getString(key, defaultValue, false);
        } catch (TranslatorException e) {
            ErrorLogger.getInstance().log(e);
            return null;
        }
    }

    /**
     * A non-null default is checked before required, so a required key that has a default never
     * fails. With required true and no default, a missing key throws from failMissingOption;
     * otherwise the stored value, or null, is returned.
     */
    public String getString(ConfigKey key, String defaultValue, boolean required) {
        final String section = key.getSection().getName();
        final String subsection = key.getSubsection();
        final String name = key.getName();
        if (DEBUG) System.out.println("R GET " + key);
        String value = storedConfig.getString(section, subsection, name);
        if (value == null) {
            if (defaultValue != null) {
                if (DEBUG) System.out.println("D GET " + key + " = " + defaultValue);
                return defaultValue;
            }
            if (required) {
                failMissingOption(key);
            }
        }
        if (DEBUG) System.out.println("R GET " + key + " = " + value);
        return value;
    }

    /**
     * Returns every value of a multi-valued key, trimmed and with nulls dropped, as an
     * unmodifiable list; an absent key gives an empty list, never null.
     */
    @NotNull
    public List getStringList(ConfigKey key) {
        if (DEBUG) System.out.println("R GET LIST " + key);
        String[] values = storedConfig.getStringList(
                key.getSection().getName(), key.getSubsection(), key.getName());
        if (values == null || values.length == 0) {
            return Collections.emptyList();
        }
        List result = new ArrayList(values.length);
        for (String value : values) {
            if (value != null) {
                result.add(value.trim());
            }
        }
        List list = Collections.unmodifiableList(result);
        if (DEBUG) System.out.println("R GET LIST " + key + " = " + list);
        return list;
    }

    /**
     * The same log-and-return-null wrapper as getString(key, String), placed around the
     * non-required file lookup.
     */
    public File getFile(ConfigKey key) {
        try {
            // the exception is thrown sneakily; this lets the catch below compile
            if (false) {
                throw (TranslatorException) null;
            }
            return getFile(key, false);
        } catch (TranslatorException e) {
            ErrorLogger.getInstance().log(e);
            return null;
        }
    }

    public File getFile(ConfigKey key, boolean required) {
        return getFile(key, null, required);
    }

    /**
     * An absolute value is returned as stored, and a relative one is resolved against the working
     * directory: "svn" with working directory /work gives /work/svn. The result is null when the
     * key is absent and there is no default.
     */
    public File getFile(ConfigKey key, String defaultValue, boolean required) {
        String relative = getString(key, defaultValue, required);
        if (relative == null) {
            return null;
        }
        File file = new File(relative);
        if (file.isAbsolute()) {
            return file;
        }
        return new File(getBaseDir(), relative);
    }

    /**
     * Parsing the stored text, and using the default for an absent key, are left to JGit's typed
     * getters here and in getBoolean and getLong.
     */
    public int getInt(ConfigKey key, int defaultValue) {
        return storedConfig.getInt(key.getSection().getName(), key.getSubsection(), key.getName(), defaultValue);
    }

    public boolean getBoolean(ConfigKey key, boolean defaultValue) {
        return storedConfig.getBoolean(key.getSection().getName(), key.getSubsection(), key.getName(), defaultValue);
    }

    public long getLong(ConfigKey key, long defaultValue) {
        return storedConfig.getLong(key.getSection().getName(), key.getSubsection(), key.getName(), defaultValue);
    }

    public void unsetValue(ConfigKey key) {
        if (DEBUG) System.out.println("D UNSET " + key);
        storedConfig.unset(key.getSection().getName(), key.getSubsection(), key.getName());
    }

    /**
     * Removes a whole section or subsection with every key in it, whereas unsetValue removes a
     * single key.
     */
    public void unsetSection(ConfigSection section, String subsection) {
        storedConfig.unsetSection(section.getName(), subsection);
    }

    public void setInt(ConfigKey key, int value) {
        if (DEBUG) System.out.println("W PUT " + key + " = " + String.valueOf(value));
        storedConfig.setInt(key.getSection().getName(), key.getSubsection(), key.getName(), value);
    }

    public void setBoolean(ConfigKey key, boolean value) {
        if (DEBUG) System.out.println("W PUT " + key + " = " + String.valueOf(value));
        storedConfig.setBoolean(key.getSection().getName(), key.getSubsection(), key.getName(), value);
    }

    public void setString(ConfigKey key, String value) {
        if (DEBUG) System.out.println("W PUT " + key + " = " + String.valueOf(value));
        storedConfig.setString(key.getSection().getName(), key.getSubsection(), key.getName(), value);
    }

    /**
     * Replaces all existing values of the key with the given ones, in list order.
     */
    public void setStringList(ConfigKey key, List values) {
        if (DEBUG) System.out.println("W PUT " + key + " = " + values);
        storedConfig.setStringList(key.getSection().getName(), key.getSubsection(), key.getName(), values);
    }

    public void setLong(ConfigKey key, long value) {
        if (DEBUG) System.out.println("W PUT " + key + " = " + String.valueOf(value));
        storedConfig.setLong(key.getSection().getName(), key.getSubsection(), key.getName(), value);
    }

    /**
     * Read-modify-write: copies the current values, adds one at the end and writes the whole list
     * back, so duplicates are kept.
     */
    public void appendString(ConfigKey key, String value) {
        if (DEBUG) System.out.println("W APPEND " + key + " += " + String.valueOf(value));
        @NotNull List list = getStringList(key);
        List result = new ArrayList(list);
        result.add(value);
        setStringList(key, result);
    }

    /**
     * Separators are turned into '/', so a Windows path is written as C:/dir/file.
     */
    public void setAbsoluteFile(ConfigKey key, File file) {
        if (DEBUG) System.out.println("W PUT " + key + " = " + String.valueOf(file));
        String path = file.getAbsolutePath();
        path = path.replace(File.separatorChar, '/');
        setString(key, path);
    }

    /**
     * Both paths are made absolute and given '/' separators before they are compared. A file under
     * the working directory is stored relative to it: working directory /work and file
     * /work/conf/authors give "conf/authors". Any other file falls back to setAbsoluteFile, and
     * getFile turns either form back into an absolute file.
     */
    public void setRelativeFile(ConfigKey key, File file) {
        if (DEBUG) System.out.println("W PUT " + key + " = " + String.valueOf(file));
        File dir = getBaseDir();
        String dirPath = dir.getAbsolutePath();
        dirPath = dirPath.replace(File.separatorChar, '/');
        String filePath = file.getAbsolutePath();
        filePath = filePath.replace(File.separatorChar, '/');
        if (!SVNPathUtil.isAncestor(dirPath, filePath)) {
            setAbsoluteFile(key, file);
            return;
        }
        String relative = SVNPathUtil.getRelativePath(dirPath, filePath);
        relative = relative.replace(File.separatorChar, '/');
        setString(key, relative);
    }

    /**
     * Never returns null; when JGit has a set, it is returned as it is.
     */
    public Set getSections() {
        Set sections = storedConfig.getSections();
        if (sections == null) {
            return Collections.emptySet();
        }
        return sections;
    }

    public Set getSubsections(ConfigSection section) {
        Set sections = storedConfig.getSubsections(section.getName());
        if (sections == null) {
            return Collections.emptySet();
        }
        return sections;
    }

    /**
     * Turns each name in the section into a full ConfigKey, keeping the order JGit reports; an
     * absent or empty section gives an empty set.
     */
    @NotNull
    public Set getNames(ConfigSection section, String subsection) {
        Set names = storedConfig.getNames(section.getName(), subsection);
        if (names == null || names.isEmpty()) {
            return Collections.emptySet();
        }
        Set keys = new LinkedHashSet();
        for (Object name : names) {
            keys.add(ConfigKey.create(section.getName(), subsection, (String) name));
        }
        return keys;
    }

    /**
     * Splits one stored string into arguments with CommandLine.splitArguments, drops null and
     * empty ones, and returns an unmodifiable list; an absent key gives an empty list.
     */
    @NotNull
    protected List getParsedList(ConfigKey key) {
        String value = getString(key);
        if (value == null) {
            return Collections.emptyList();
        }
        List args = CommandLine.splitArguments(value);
        if (args.isEmpty()) {
            return Collections.emptyList();
        }
        List list = new ArrayList();
        for (Object arg : args) {
            String argument = (String) arg;
            if (argument == null || "".equals(argument)) {
                continue;
            }
            list.add(argument);
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Returns null when the key is absent; text that does not match dateFormat's pattern is thrown
     * as a wrapped ParseException.
     */
    @SneakyThrows
    public Date getDate(ConfigKey key) {
        @Nullable String formattedDate = getString(key, null, false);
        if (formattedDate == null) {
            return null;
        }
        Date date;
        try {
            date = dateFormat.parse(formattedDate);
        } catch (ParseException e) {
            throw TranslatorException.wrap(e);
        }
        return date;
    }

    /**
     * A null date removes the key, so getDate reads it back as null.
     */
    public void setDate(ConfigKey key, Date date) {
        if (date == null) {
            unsetValue(key);
        } else {
            setString(key, dateFormat.format(date));
        }
    }

    /**
     * Each call appends, so repeated calls build two parallel lists in which the i-th major and
     * the i-th minor form one registration.
     */
    public void setPair(ConfigKey majorKey, ConfigKey minorKey, RegistrationNumber pair) {
        appendString(majorKey, String.valueOf(pair.getMajor()));
        appendString(minorKey, String.valueOf(pair.getMinor()));
    }

    /**
     * Rebuilds the pairs by position: majors [1, 2] and minors [5, 7] give (1, 5) and (2, 7).
     * Lists of different lengths, null entries and non-integer text all fail with "Invalid
     * registration data". Returns an empty list when both keys are absent.
     */
    @NotNull
    public List getRegistrations(ConfigKey majorKey, ConfigKey minorKey) throws TranslatorException {
        @NotNull List majors = getStringList(majorKey);
        @NotNull List minors = getStringList(minorKey);
        if (majors.size() != minors.size()) {
            throw UserHookException.create("Invalid registration data");
        }
        if (majors.isEmpty()) {
            return Collections.emptyList();
        }
        List result = new ArrayList(majors.size());
        for (int i = 0; i < majors.size(); i++) {
            @Nullable String majorValue = (String) majors.get(i);
            @Nullable String minorValue = (String) minors.get(i);
            if (majorValue == null || minorValue == null) {
                throw UserHookException.create("Invalid registration data.");
            }
            try {
                int major = Integer.parseInt(majorValue);
                int minor = Integer.parseInt(minorValue);
                result.add(new RegistrationNumber(major, minor));
            } catch (NumberFormatException e) {
                throw UserHookException.wrapWithMessage(e, "Invalid registration data.");
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Tests writing on a second instance of the same storage kind, opened on the same file, so
     * this instance's in-memory values are untouched. It loads, stores a fresh value under
     * probeKey, saves, removes the key and its section, and saves again. Any TranslatorException
     * along the way yields false, while other exceptions propagate.
     */
    public boolean verifyWritable() {
        RepositoryConfig file;
        if (storedConfig instanceof EncryptedFileConfig) {
            file = RepositoryConfig.openEncryptedConfig(getConfigFile(), getBaseDir());
        } else if (storedConfig instanceof UserFileConfig) {
            file = RepositoryConfig.openRawConfig(getConfigFile(), getBaseDir());
        } else {
            file = RepositoryConfig.openFileConfig(getConfigFile(), getBaseDir());
        }

        String uuid;
        try {
            // When UUID generation fails, a random long is used instead; any fresh value serves,
            // since it is removed before the second save.
            uuid = SVNUUIDGenerator.generateUUIDString();
        } catch (SVNException e) {
            uuid = String.valueOf(new Random().nextLong());
        }
        try {
            // the exception is thrown sneakily; this lets the catch below compile
            if (false) {
                throw (TranslatorException) null;
            }
            file.load();
            file.setString(probeKey, uuid);
            file.save();
            file.unsetValue(probeKey);
            // The section is removed as well as the key, so the second save does not keep the
            // probe's section.
            file.unsetSection(probeKey.getSection(), null);
            file.save();
            return true;
        } catch (TranslatorException e) {
            return false;
        }
    }

    /**
     * The working directory given at opening; relative file values are resolved against it and
     * written relative to it.
     */
    File getBaseDir() {
        return workingDir;
    }

}
