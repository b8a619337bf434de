package app.rebase;

/**
 * How Subversion properties and Git metadata files are translated: svn:ignore to .gitignore, svn:eol-style and
 * svn:mime-type to .gitattributes, svn:externals, and whether line endings are kept as they are.
 */
public final class SvnOptions {

  public static final SvnOptions DEFAULT = new SvnOptions(true, true, true, false);

  private final boolean ignoreEnabled;
  private final boolean textProcessingEnabled;
  private final boolean externalsEnabled;
  private final boolean preserveEol;

  public SvnOptions(boolean ignoreEnabled, boolean textProcessingEnabled, boolean externalsEnabled, boolean preserveEol) {
    this.ignoreEnabled = ignoreEnabled;
    this.textProcessingEnabled = textProcessingEnabled;
    this.externalsEnabled = externalsEnabled;
    this.preserveEol = preserveEol;
  }

  public boolean isIgnoreEnabled() {
    return ignoreEnabled;
  }

  public boolean isGitIgnoreEnabled() {
    return ignoreEnabled;
  }

  public boolean isTextProcessingEnabled() {
    return textProcessingEnabled;
  }

  public boolean isGitAttributesEnabled() {
    return textProcessingEnabled;
  }

  public boolean isExternalsEnabled() {
    return externalsEnabled;
  }

  public boolean preservesEol() {
    return preserveEol;
  }
}
