package lib.core.base.engine.model;

import java.util.ArrayList;

/**
 * The changed paths of one revision.
 */
public class ChangeSet extends ArrayList<ChangedPathEntry> {
}
