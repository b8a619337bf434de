package lib.core.base.engine.model.editor;

/**
 * What an editor built by EditorBuilder does beside the plain translation of edits.
 */
public enum EditorFeature {
    BASIC, HTML_TAG_REMOVAL, SVN_INFO
}
