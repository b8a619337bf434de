package app.svn.remote.config.attributes;

/** Which file a change of rules came from. */
public enum AttributeKind {
  GIT_ATTRIBUTES, GIT_IGNORE
}
