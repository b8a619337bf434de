package app.svn.merge;

/**
 * Passes on the edits of a commit, nesting through the path filter that is set on it (by default every path).
 */
public class FilterEditor extends EditorFilter {

  public FilterEditor(DeltaEditor delegate) {
    super(delegate);
  }

  @Override
  protected boolean acceptPath(String path, boolean file) {
    return true;
  }
}
