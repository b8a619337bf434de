package lib.core.base.engine.common;

import app.rebase.ScmType;

/**
 * The name of a remote section of the mirror's configuration; the default one is the engine's
 * svn-remote.
 */
public final class SectionName {

    public static final SectionName DEFAULT = new SectionName(ScmType.SVN);

    private final ScmType type;

    private SectionName(ScmType type) {
        this.type = type;
    }

    public ScmType getType() {
        return type;
    }

    public String toString() {
        return type.toString();
    }
}
