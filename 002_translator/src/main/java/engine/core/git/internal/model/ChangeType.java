package engine.core.git.internal.model;

/**
 * The kind of a change reported to a LogCallback. A tracked change is a revision made for a ref
 * that the layout maps.
 */
public enum ChangeType {
    TRACKED
}
