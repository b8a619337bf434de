/*
 * Wraps a sorted, unmodifiable map of a key's text values and parses typed values from it on
 * demand. Limits, dates, scope and supported versions each throw KeyFormatException on a malformed
 * value and give a default (an empty list, null or RELEASE) when the value is missing or empty.
 * read loads a properties file, trims every value, requires id, type and signature, and runs each
 * parser once, so a malformed value fails with its own message before the final refusal.
 */
package org.tmatesoft.translator.registration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.tmatesoft.translator.license.SupportedVersions;
import org.tmatesoft.translator.registry.KeyFormatException;
import org.tmatesoft.translator.registry.KeyLimit;

/**
 * A registration key: named text values, read from a key file or built by LicenseBuilder, and
 * parsed when they are asked for.
 */
public class RegistrationInfo {

    public static final String ID = "id";
    public static final String USER = "user";
    public static final String PURCHASE = "purchase";
    public static final String TYPE = "type";
    public static final String ENABLED = "enabled";
    public static final String SIGNATURE = "signature";
    public static final String EXPIRES = "expires";
    public static final String UPGRADES = "upgrades";
    public static final String SCOPE = "scope";
    public static final String LIMITS = "limits";
    public static final String REDUNDANT = "redundant";
    public static final String VERSIONS = "versions";

    public static final String TRIAL = "TRIAL";
    /**
     * getDate builds a new SimpleDateFormat on every call, so no formatter is shared between
     * threads.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Where a key is meant for: release builds only, or early access (EAP) builds.
     */
    public enum Scope {
        RELEASE, EAP;

        public boolean isEap() {
            return this == EAP;
        }
    }

    private final Map<String, String> values;

    public RegistrationInfo(Map<String, String> values) {
        // Copying into a TreeMap sorts the values by name and detaches them from the caller's map,
        // so later changes to the argument don't show here.
        this.values = Collections.unmodifiableMap(new TreeMap<String, String>(values));
    }

    /**
     * Reads and checks a key file. Every value must parse; then the key must be verified, and no
     * verification key ships with this build, so a key from a file is always refused.
     */
    public static RegistrationInfo read(File keyFile) throws RegistrationException {
        final Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(keyFile.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            throw new RegistrationException("Failed to read registration key file '%s'.", keyFile);
        } catch (IllegalArgumentException e) {
            throw new KeyFormatException("Malformed registration key '%s': %s", keyFile, e.getMessage());
        }
        final Map<String, String> values = new TreeMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            // Trimming turns a value of only spaces into an empty one, which most parsers below
            // treat as absent.
            values.put(name, properties.getProperty(name).trim());
        }
        final RegistrationInfo key = new RegistrationInfo(values);
        // A key missing any of these three is refused before its other values are parsed.
        if (key.getKeyId() == null || key.getType() == null || key.getSignature() == null) {
            throw new KeyFormatException("Malformed registration key '%s': values '%s', '%s' and '%s' are required.",
                    keyFile, ID, TYPE, SIGNATURE);
        }
        // each parses its value, so a malformed one is refused with its own message
        key.getLimits();
        key.getExpirationDate();
        key.getFreeUpgradesDate();
        key.getScope();
        key.getSupportedVersions();
        throw new RegistrationException("Registration key '%s' can not be verified.", keyFile);
    }

    public Map<String, String> getValues() {
        return values;
    }

    public String getKeyId() {
        return values.get(ID);
    }

    public String getRegisteredFor() {
        return values.get(USER);
    }

    public String getPurchaseId() {
        return values.get(PURCHASE);
    }

    public String getType() {
        return values.get(TYPE);
    }

    /**
     * The comparison is case-sensitive, so only the exact type TRIAL counts.
     */
    public boolean isTrial() {
        return TRIAL.equals(getType());
    }

    /**
     * The repository id that the key is bound to.
     */
    public String getSignature() {
        return values.get(SIGNATURE);
    }

    public boolean isRedundant() {
        // parseBoolean gives false for a missing value and for any text but true, in any case.
        return Boolean.parseBoolean(values.get(REDUNDANT));
    }

    /**
     * Written as committers/repositories pairs, such as "10/1, 25/3"; none means unlimited.
     */
    public List<KeyLimit> getLimits() throws KeyFormatException {
        final String text = values.get(LIMITS);
        final List<KeyLimit> limits = new ArrayList<KeyLimit>();
        if (text == null || text.isEmpty()) {
            return limits;
        }
        for (String limit : text.split(",")) {
            // Each entry is split on '/': "25/3" gives KeyLimit(25, 3), a lone "10" passes -1 as
            // the second value, and "10/1/2" also passes -1 because its pair has three parts. An
            // empty entry such as the middle of "1/1, ,2/1" fails parseInt and is refused.
            final String[] pair = limit.trim().split("/");
            try {
                limits.add(new KeyLimit(Integer.parseInt(pair[0]), pair.length == 2 ? Integer.parseInt(pair[1]) : -1));
            } catch (NumberFormatException e) {
                throw new KeyFormatException("Malformed limit '%s' in registration key.", limit.trim());
            }
        }
        return limits;
    }

    public Date getExpirationDate() throws RegistrationException {
        return getDate(EXPIRES);
    }

    public Date getFreeUpgradesDate() throws RegistrationException {
        return getDate(UPGRADES);
    }

    public Scope getScope() throws RegistrationException {
        final String scope = values.get(SCOPE);
        try {
            // Matching ignores case, so "eap" gives EAP. A missing scope means RELEASE, but an
            // empty one is refused, since "" names no constant.
            return scope == null ? Scope.RELEASE : Scope.valueOf(scope.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new KeyFormatException("Malformed scope '%s' in registration key.", scope);
        }
    }

    /**
     * Written as major.minor versions, such as "1.3, 2.0"; null when the key sets none.
     */
    public SupportedVersions getSupportedVersions() throws RegistrationException {
        final List<RegistrationNumber> versions = new ArrayList<RegistrationNumber>();
        final String text = values.get(VERSIONS);
        if (text == null || text.isEmpty()) {
            return null;
        }
        for (String version : text.split(",")) {
            // The dot is escaped because split takes a regular expression. "1.3" gives
            // RegistrationNumber(1, 3), "2" gives (2, 0), and in "1.3.5" the third part is
            // dropped.
            final String[] pair = version.trim().split("\\.");
            try {
                versions.add(new RegistrationNumber(Integer.parseInt(pair[0]), pair.length > 1 ? Integer.parseInt(pair[1]) : 0));
            } catch (NumberFormatException e) {
                throw new KeyFormatException("Malformed version '%s' in registration key.", version.trim());
            }
        }
        return new SupportedVersions(versions);
    }

    private Date getDate(String name) throws RegistrationException {
        final String text = values.get(name);
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // The default parse is lenient: it accepts text that only begins with a date and rolls
            // out-of-range fields over instead of failing. The result is midnight in the default
            // time zone.
            return new SimpleDateFormat(DATE_FORMAT).parse(text);
        } catch (ParseException e) {
            throw new KeyFormatException("Malformed date '%s' in registration key.", text);
        }
    }
}
