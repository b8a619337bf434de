package org.tmatesoft.translator.config;

/**
 * The default value of a section's unset path encoding. Its original text is not recovered; there
 * is none.
 */
public class PathEncoding {

    public static final String DEFAULT = null;
}
