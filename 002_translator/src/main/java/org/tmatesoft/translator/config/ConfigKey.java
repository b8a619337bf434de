/*
 * Names the keys of the translator's config files and prints each in its dotted text form.
 * CORE_SHARED lies in the core section, and every other constant lies in the main section with no
 * subsection. Keys never change once built: forSubsection makes a new key, so the shared constants
 * can serve as templates.
 */
package org.tmatesoft.translator.config;

/**
 * A key of a config file: section, optional subsection and name, written
 * section[.subsection].name.
 */
public class ConfigKey {

    public static final ConfigKey FORCE = main("force");
    public static final ConfigKey PATHS = main("paths");
    public static final ConfigKey SVN_DIR = main("svnDir");
    public static final ConfigKey ACTIVE_CONFIG = main("activeConfig");
    public static final ConfigKey EOL_MODE = main("eolMode");
    public static final ConfigKey LABEL = main("label");
    public static final ConfigKey REPOSITORY = main("repository");
    public static final ConfigKey NAME = main("name");
    public static final ConfigKey SHELVES = main("shelves");
    public static final ConfigKey TRUNK = main("trunk");
    public static final ConfigKey TAG = main("tags");
    public static final ConfigKey BRANCH = main("branches");
    public static final ConfigKey AUTHORS_FILE = main("authorsFile");
    public static final ConfigKey DEFAULT_REF = main("defaultRef");
    public static final ConfigKey PATH_ENCODING = main("pathEncoding");
    public static final ConfigKey STRICT = main("strict");
    public static final ConfigKey CACHED = main("cached");
    public static final ConfigKey READ_ONLY = main("readOnly");
    public static final ConfigKey VERBOSE = main("verbose");
    public static final ConfigKey ENABLED = main("enabled");
    public static final ConfigKey JVM_OPTIONS = main("jvmOptions");
    public static final ConfigKey MINIMAL_REVISION = main("minimalRevision");
    public static final ConfigKey AUTO_CRLF = main("autoCrlf");
    public static final ConfigKey LINE_MODE = main("lineMode");
    /**
     * Prints as core.shared, which LogLocation reads as the repository's shared flag.
     */
    public static final ConfigKey CORE_SHARED = create(ConfigSection.CORE.getName(), null, "shared");

    private final ConfigSection section;
    private final String subsection;
    private final String name;

    /**
     * For example, main("force") gives section translator, no subsection and name force, and
     * prints as translator.force.
     */
    private static ConfigKey main(String name) {
        return create(ConfigSection.MAIN.getName(), null, name);
    }

    public static ConfigKey create(String section, String subsection, String name) {
        // The section text goes through ConfigSection.of, so "translator" and "core" map to the
        // shared constants and any other name maps to a new section.
        return new ConfigKey(ConfigSection.of(section), subsection, name);
    }

    private ConfigKey(ConfigSection section, String subsection, String name) {
        this.section = section;
        this.subsection = subsection;
        this.name = name;
    }

    public ConfigSection getSection() {
        return section;
    }

    public String getSubsection() {
        return subsection;
    }

    public String getName() {
        return name;
    }

    public ConfigKey forSubsection(String subsection) {
        // Keeps the section and name and replaces only the subsection, so
        // main("port").forSubsection("daemon") prints as translator.daemon.port. A null subsection
        // drops the middle part.
        return new ConfigKey(section, subsection, name);
    }

    public String getKey() {
        return toString();
    }

    @Override
    public String toString() {
        // A null subsection adds no dot, so the text has two or three dot-separated parts.
        return section.getName() + (subsection == null ? "" : "." + subsection) + "." + name;
    }
}
