/*
 * Names the two translation directions, each paired with a fixed identifier string that fromValue
 * maps back to its constant.
 */
package org.tmatesoft.translator.sync;

public enum Direction {

    SVN_TO_GIT("svn-to-git"),
    GIT_TO_SVN("git-to-svn");

    /**
     * Matches identifiers exactly and case-sensitively; an unknown or null value returns null
     * rather than throwing.
     */
    public static Direction fromValue(String value) {
        for (Direction mode : values()) {
            if (mode.getValue().equals(value)) return mode;
        }
        return null;
    }

    private final String identifier;

    private Direction(String identifier) {
        this.identifier = identifier;
    }

    public String getValue() {
        return identifier;
    }
}
